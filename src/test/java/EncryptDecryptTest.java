/*
 * Runs Encrypt and Decrypt end to end through their main methods on a temporary plaintext file and
 * compares the decrypted bytes with that file. Each helper calls reset before main because the
 * parsed options live in static fields of Arguments. The encrypt helper passes -d false so its
 * output has a fixed name, and the decrypt helper reads that file and writes the same name plus
 * .dec. The last test starts Test in a separate JVM and checks both its printed output and its
 * result file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Encrypt, Decrypt and Test run through their main methods on real files.
 * The certificates and PKCS#12 key stores (password 123456) in src/test/resources were made once with
 * keytool -J-Dkeystore.pkcs12.legacy; a.cer and b.cer are issued by one CA.
 */
public class EncryptDecryptTest
{
  /**
   * Relative path, so the tests expect the project root as the working directory.
   */
  static final String RES = "src/test/resources/";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File plain;

  @Before
  public void setUp() throws Exception
  {
    plain = tmp.newFile("msg.txt");
    Files.write(plain.toPath(), "a secret message\n".getBytes("UTF-8"));
  }

  /** The programs keep their state in static fields: reset them between runs, as Test.main does. */
  static void reset()
  {
    Arguments.inFile = null;
    Arguments.outDir = null;
    Arguments.certFiles = new Vector();
    Arguments.pwd = null;
    Arguments.algo = null;
    // Set back to true so that a run without -d, as in the timestamp test, gets the dated file
    // name.
    Arguments.addDateTimeToEncryptedFile = true;
  }

  private File encrypt(String... certs)
  {
    reset();
    List<String> args = new ArrayList<>(Arrays.asList("-i", plain.getPath(), "-o", tmp.getRoot().getPath(), "-d", "false"));
    for (String c : certs)
    {
      args.add("-c");
      args.add(RES + c);
    }
    Encrypt.main(args.toArray(new String[0]));
    return new File(tmp.getRoot(), "msg.txt.enc");
  }

  private File decrypt(File enc, String p12, String pwd)
  {
    reset();
    Decrypt.main(new String[] {"-i", enc.getPath(), "-o", tmp.getRoot().getPath(), "-c", RES + p12, "-p", pwd});
    return new File(tmp.getRoot(), enc.getName() + ".dec");
  }

  private void assertSameBytes(File expected, File actual) throws Exception
  {
    assertTrue(actual + " missing", actual.isFile());
    assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
  }

  @org.junit.Test
  public void encryptThenDecryptGivesThePlaintext() throws Exception
  {
    assertSameBytes(plain, decrypt(encrypt("encipherment.cer"), "encipherment.p12", "123456"));
  }

  @org.junit.Test
  public void encryptedFileNameCarriesTimestampUnlessDisabled()
  {
    reset();
    Encrypt.main(new String[] {"-i", plain.getPath(), "-o", tmp.getRoot().getPath(), "-c", RES + "encipherment.cer"});
    // Accepts only names of the form msg.txt_ followed by exactly 17 digits and .enc, and the full
    // directory listing becomes the failure message.
    String[] names = tmp.getRoot().list((dir, name) -> name.matches("msg\\.txt_\\d{17}\\.enc"));
    assertTrue(String.join(",", tmp.getRoot().list()), names.length == 1);
  }

  @org.junit.Test
  public void eachRecipientOfOneIssuerDecrypts() throws Exception
  {
    // Both certificates go into one encrypted file, so each matching key store must decrypt it on
    // its own.
    File enc = encrypt("a.cer", "b.cer");
    assertSameBytes(plain, decrypt(enc, "a.p12", "123456"));
    assertSameBytes(plain, decrypt(enc, "b.p12", "123456"));
  }

  @org.junit.Test
  public void wrongPasswordWritesNoPlaintext()
  {
    File dec = decrypt(encrypt("encipherment.cer"), "encipherment.p12", "654321");
    // Decrypt may either skip the output file or leave it empty, and both count as no plaintext
    // written.
    assertTrue(!dec.exists() || dec.length() == 0);
  }

  /** Test.main (through CreateSMime and Decrypt) in a JVM whose working directory holds its folder. */
  @org.junit.Test
  public void testMainComparesOk() throws Exception
  {
    // Builds, under the temporary root that becomes the child's working directory, the folder that
    // receives plaintext.txt and the certificate and key store, and where plaintext.txt.enc.dec is
    // expected afterwards.
    File dir = new File(tmp.getRoot(), "c:/dev/NTIC_Crypto_Java/NTIC_Crypto_Java/x509");
    dir.mkdirs();
    Files.copy(plain.toPath(), new File(dir, "plaintext.txt").toPath());
    for (String n : new String[] {"encipherment.cer", "encipherment.p12"})
    {
      Files.copy(new File(RES + n).toPath(), new File(dir, n).toPath());
    }
    Files.copy(new File("log4j.properties").toPath(), new File(tmp.getRoot(), "log4j.properties").toPath());
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "Test").directory(tmp.getRoot()).redirectErrorStream(true).start();
    // Reads the merged output to its end before waitFor, so the child cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    p.waitFor();
    assertTrue(out, out.contains("COMPARE OK"));
    assertSameBytes(plain, new File(dir, "plaintext.txt.enc.dec"));
  }
}
