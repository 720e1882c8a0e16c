package com.ixteza.crypto.cmsencryption;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CMSEncryptionTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private void assertRefused(String reason, String algo, String... cerFiles) throws Exception
  {
    X509Certificate[] cers = new X509Certificate[cerFiles.length];
    for (int i = 0; i < cers.length; i++)
    {
      try (InputStream in = new FileInputStream("src/test/resources/" + cerFiles[i]))
      {
        cers[i] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      }
    }
    try
    {
      new CMSEncryption().encrypt(tmp.newFile(), new File(tmp.getRoot(), "out.enc"), cers, algo);
      fail("encrypted with " + algo);
    }
    catch (CMSEncryptionException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains(reason));
    }
  }

  @Test
  public void encryptRefusesUnknownAlgorithmAndSkippedCertificates() throws Exception
  {
    assertRefused("Unknown algorithm:RC2_CBC", "RC2_CBC", "encipherment.cer");
    // no keyEncipherment key usage, and past its validity: both are skipped
    assertRefused("no_certificate_valid", CMSEncryption.AES128_CBC, "signature.cer", "expired.cer");
  }
}
