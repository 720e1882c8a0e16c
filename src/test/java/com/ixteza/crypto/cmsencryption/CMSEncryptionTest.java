/*
 * Calls CMSEncryption directly rather than through a main method. Encrypt must refuse an unknown
 * algorithm, or a recipient list with no usable certificate, and leave no output file. Decrypt
 * must pick the key entry that matches the recipient out of a key store, and must throw
 * CMSEncryptionException when that key is absent or the content is damaged. Certificates and key
 * stores come from src/test/resources, and the key stores all use password 123456.
 */
package com.ixteza.crypto.cmsencryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CMSEncryptionTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Loads each named certificate, encrypts an empty temporary file with them, and requires a
   * CMSEncryptionException whose message contains the reason, with no output file left afterwards.
   */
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
    File out = new File(tmp.getRoot(), "out.enc");
    try
    {
      new CMSEncryption().encrypt(tmp.newFile(), out, cers, algo);
      fail("encrypted with " + algo);
    }
    catch (CMSEncryptionException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains(reason));
    }
    assertFalse("incomplete output left", out.exists());
  }

  @Test
  public void encryptRefusesUnknownAlgorithmAndSkippedCertificates() throws Exception
  {
    assertRefused("Unknown algorithm:RC2_CBC", "RC2_CBC", "encipherment.cer");
    // no keyEncipherment key usage, and past its validity: both are skipped
    assertRefused("no_certificate_valid", CMSEncryption.AES128_CBC, "signature.cer", "expired.cer");
  }

  private static KeyStore load(String p12) throws Exception
  {
    // Needs the BouncyCastle provider registered under "BC", which the decrypt test adds first;
    // otherwise getInstance throws NoSuchProviderException.
    KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
    try (InputStream in = new FileInputStream("src/test/resources/" + p12))
    {
      ks.load(in, PWD);
    }
    return ks;
  }

  private static final char[] PWD = "123456".toCharArray();

  private static byte[] decrypt(byte[] enc, KeyStore ks) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new CMSEncryption().decrypt(new ByteArrayInputStream(enc), out, ks, PWD);
    return out.toByteArray();
  }

  @Test
  public void decryptFindsTheKeyEntryAndReportsFailures() throws Exception
  {
    Security.addProvider(new BouncyCastleProvider());
    File plain = tmp.newFile();
    byte[] text = "a secret message\n".getBytes("UTF-8");
    Files.write(plain.toPath(), text);
    File encFile = new File(tmp.getRoot(), "plain.enc");
    KeyStore p12 = load("encipherment.p12");
    // Uses the first alias, and the rest of the test assumes that entry holds both the key and its
    // certificate chain.
    String alias = p12.aliases().nextElement();
    X509Certificate cer = (X509Certificate) p12.getCertificate(alias);
    new CMSEncryption().encrypt(plain, encFile, new X509Certificate[] {cer}, CMSEncryption.DES_EDE3_CBC);
    byte[] enc = Files.readAllBytes(encFile.toPath());

    // the recipient's certificate alone comes before the entry that holds its key
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // Loading with a null stream creates an empty store, which must happen before entries can be
    // set.
    ks.load(null, null);
    ks.setCertificateEntry("cert-only", cer);
    ks.setKeyEntry("key", p12.getKey(alias, PWD), PWD, p12.getCertificateChain(alias));
    assertArrayEquals(text, decrypt(enc, ks));

    // no key of this recipient in the key store
    try
    {
      // a.p12 is not the store of the recipient this file was encrypted for, so decrypt must
      // throw.
      decrypt(enc, load("a.p12"));
      fail("decrypted without the recipient's key");
    }
    catch (CMSEncryptionException e)
    {
    }

    // damaged content: the last byte of the next-to-last 8-byte block, before the 10 end-of-contents bytes
    enc[enc.length - 19] ^= (byte) 0xff;
    // With 8-byte blocks under CBC, that flip garbles the next-to-last plaintext block and also
    // flips the last byte of the final block, which is padding, so decryption must end in
    // CMSEncryptionException.
    try
    {
      decrypt(enc, ks);
      fail("damaged content decrypted");
    }
    catch (CMSEncryptionException e)
    {
    }
  }
}
