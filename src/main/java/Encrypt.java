/*
 * Command-line entry point that encrypts one file as CMS for the certificates given with -c.
 * encrypt loads each X.509 certificate and reserves the output file name in the output directory.
 * It then hands the input file, output file, certificates and algorithm name to CMSEncryption. Any
 * failure is logged along with the usage text rather than thrown.
 */
import com.ixteza.crypto.cmsencryption.CMSEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Encrypt extends Arguments
{
  private final static Logger logger = Logger.getLogger(CMSEncryption.class);

  public static void main(String[] args)
  {
      long begin = System.currentTimeMillis();
      loadLog4jConfigurationIfNeeded();
      logger.info("Encrypt;main;info;begin;version;" + VERSION);

      try {
        readArguments(args);
        // The -p value is not used here. algo may be null, which selects the default cipher.
        encrypt(inFile, outDir, certFiles, algo);
      }
      catch (Exception e) {
        logger.error("Encrypt;main;info;exception;" + e + ";cause;" + e.getCause(),
                     e);
      }

      long end = System.currentTimeMillis();
      logger.info("Encrypt;main;info;end;elapsed;" + (end - begin));
  }

  /**
   * call CMSEncryption.encrypt
   * using jca/jce java provider
   * @param pInFile
   * @param pOutDir
   * @param pCertFiles
   * @param pAlgo
   */
  public static void encrypt(final File pInFile, final File pOutDir,
                             final Vector pCertFiles,
                             final String pAlgo) {

    try {
      logger.info("Encrypt;encrypt;info;infile;" + pInFile.getAbsolutePath() +
                  ";outDir;" + pOutDir + ";certs;" + pCertFiles + ";algo;" +
                  pAlgo);

      X509Certificate[] cers;
      File f = null;
      try {
        // Filled in the order the -c files were given.
        cers = new X509Certificate[pCertFiles.size()];
        for (int i = 0; i < pCertFiles.size(); i++) {
          f=(File)pCertFiles.elementAt(i);

          InputStream recipientIN = new FileInputStream(f);
          if (recipientIN == null) {
            throw new FileNotFoundException("This certificate file '" +
                                            f.getAbsolutePath() +
                                            "' cannot be found!");
          }

          // Reads the certificate from the stream. An unparsable file throws, and the catch below
          // reports it with its path.
          X509Certificate cer = (X509Certificate) (CertificateFactory.
              getInstance("X.509").generateCertificate(recipientIN));

          recipientIN.close();
          // The serial number is logged in hexadecimal.
          logger.info("Encrypt;encrypt;info;certificate" + ";subjectdn;" +
                      cer.getSubjectDN() + ";issuerdn;" + cer.getIssuerDN() +
                      ";sn;" + cer.getSerialNumber().toString(16));
          cers[i] = cer;
        }
      }
      catch (Exception e) {
        throw new Exception("This certificate file '" + f.getAbsolutePath() +
                            "' cannot be red due to " + e + " " + e.getCause(),e);
      }
      // check if outFile can be created
      String filename = pOutDir.getAbsolutePath() + "/" + Arguments.addDateTimeIfConfigured(pInFile.getName() + ".enc");
      final File outFile;
      try
      {
        outFile = new File(filename);
        // createNewFile returns false when the file already exists, so without a timestamp a
        // second run into the same directory stops here instead of overwriting. The empty file
        // created here is then passed to CMSEncryption as the target.
        boolean created=outFile.createNewFile();
        if (! created)
        {
          throw new Exception("Test creation failed of "+filename);
        }
      }
      catch (Exception e)
      {
        throw new Exception("The encrypted file '" + filename +
                            "' cannot be created due to " + e + " " + e.getCause(),e);
      }

      final String algoToUse;
      // Without -a the cipher defaults to CMSEncryption.DES_EDE3_CBC. A given value is passed
      // through unchecked.
      if (pAlgo != null) {
        algoToUse=pAlgo;
      }
      else {
        algoToUse = CMSEncryption.DES_EDE3_CBC;
      }

      new CMSEncryption().encrypt(pInFile,
                                             outFile,
                                             cers,
                                             algoToUse);
    }
    catch (Exception e) {
      logger.error("Encrypt;encrypt;error;exception;" + e + ";cause;" +
                   e.getCause(), e);
      // Usage text goes through the logger at info level, whereas Decrypt prints its usage to
      // stdout.
      logger.info(Encrypt.getUsage());
    }
  }


  static String getUsage() {
    return "USAGE: Encrypt" +
        " -i <file_to_encrypt> -o <output_directory> -c <certificate_path> [-a <algo> -d True|False]\r\n" +
        " Mandatory parameters:\r\n" +
        "   -i <file_to_encrypt> : absolute path name\r\n" +
        "   -o <output_directory> : absolute path of the directory\r\n" +
        "   -c <certificate_path> : absolute path name of the certificate. It's extension must be .cer\r\n\r\n\r\n" +
        " Optionals:\r\n" +
        "   -a <algo> : algorithms used for encryption, " +
        CMSEncryption.DES_EDE3_CBC +
        " by default. List: "+ CMSEncryption.DES_EDE3_CBC +
        ", " + CMSEncryption.AES128_CBC + ", " + CMSEncryption.AES192_CBC +
        ", " + CMSEncryption.AES256_CBC + "\r\n" +
        "   -d True|False : add a timestamp to the encrypt file\r\n";
  }
}
