/*
 * Checks that Arguments.readArguments refuses a command line whose input file, output directory or
 * certificate is left out or does not exist, and that the thrown message names the cause.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArgumentsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void assertRefused(String reason, String... args)
  {
    // Clears the static fields first, since values kept from an earlier parse could otherwise fill
    // the option this case leaves out.
    EncryptDecryptTest.reset();
    try
    {
      Arguments.readArguments(args);
      fail("accepted " + Arrays.asList(args));
    }
    catch (Exception e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains(reason));
    }
  }

  @Test
  public void readArgumentsRefusesMissingOrAbsentFiles() throws Exception
  {
    String in = tmp.newFile("msg.txt").getPath();
    String out = tmp.getRoot().getPath();
    String cer = EncryptDecryptTest.RES + "encipherment.cer";
    assertRefused("File to encrypt: missing", "-o", out, "-c", cer);
    assertRefused("Output directory: missing", "-i", in, "-c", cer);
    assertRefused("Output directory: it does not exist", "-i", in, "-o", out + "/none", "-c", cer);
    assertRefused("Certificate: missing", "-i", in, "-o", out);
    assertRefused("Certificate: file not found", "-i", in, "-o", out, "-c", cer + ".none");
  }
}
