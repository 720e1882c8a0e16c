/*
 * Command-line entry point that parses arguments and decrypts one CMS file with a private key held
 * in a PKCS12 store. It writes the plain result to the output directory under the input name plus
 * a '.dec' suffix.
 */
import com.ixteza.crypto.cmsencryption.CMSEncryption;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Decrypt extends Arguments
{
	private static final Logger logger = Logger.getLogger(CMSEncryption.class);
		
	public static void main(String[] args) 
	{
			long begin = System.currentTimeMillis();
      loadLog4jConfigurationIfNeeded();
			logger.info("Decrypt;main;info;begin;version;"+VERSION);
			
			try
			{
				readArguments(args);
				decrypt(inFile,outDir,certFiles,pwd);
			}
			catch(Exception e)
			{
				logger.error("Decrypt;main;info;exception;"+e+";cause;"+e.getCause(),e);
			}

			long end = System.currentTimeMillis();
			logger.info("Decrypt;main;info;end;elapsed;"+(end-begin));
	}

  /**
	 * call CMSEncryption.decrypt
	 * using jca/jce java provider
	 * @param pInFile
	 * @param pOutDir
	 * @param pCertFiles
	 * @param pPwd
	 */
  public static void decrypt(final File pInFile, final File pOutDir, final Vector pCertFiles, final char[] pPwd)
	{
		try
		{
			logger.info("Decrypt;decrypt;info;infile;"+pInFile.getAbsolutePath()+";outdir;"+pOutDir+";certs;"+pCertFiles);

			// Only the first -c entry is read, and it is loaded as the PKCS12 keystore, not as a
			// certificate.
			File ksFile = (File)pCertFiles.get(0);

			KeyStore keyStore =	KeyStore.getInstance("PKCS12", "BC");
			// The same password unlocks the store here and is passed on to CMSEncryption.decrypt.
			keyStore.load(new FileInputStream(ksFile), pPwd);

			InputStream in = new FileInputStream(pInFile);
			// The output name is the input name plus '.dec', so 'x.enc' yields 'x.enc.dec'. An
			// existing file of that name is overwritten.
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(pOutDir.getAbsolutePath()+"/"+pInFile.getName()+".dec"));

      try {
      new CMSEncryption().decrypt(in,out,keyStore,pPwd);
      } finally {
        in.close();
        out.close();
      }

			logger.info("Decrypt;decrypt;info"+";end");
		}
		catch(Exception e)
		{
			logger.error("Decrypt;decrypt;error;exception;"+e+";cause;"+e.getCause(),e);
			// Errors here are logged and followed by the usage text on stdout. Argument errors
			// caught in main get no usage text.
			Decrypt.log(Decrypt.getUsage());
		}
	}


	static String getUsage()
	{
		return "USAGE: Decrypt -i <file_to_decrypt> -o <output_directory> -c <pkcs12_path> -p <password>\r\n"
			+" Mandatory parameters:\r\n"
			+"   -i <file_to_encrypt> : absolute path name\r\n"
			+"   -o <output_directory> : absolute path of the directory\r\n"
			+"   -c <certificate_path> : absolute path name of the pkcs12 file. It's extension must be .pfx or .p12\r\n"
			+"   -p <password> : password of the pkcs12 file";
	}

}
