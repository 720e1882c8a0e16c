/*
 * Turns command-line flags into static fields shared by Encrypt and Decrypt. It checks that the
 * input file, output directory and certificate files are usable, and it registers the BouncyCastle
 * provider along the way. Callers run readArguments first and read inFile, outDir, certFiles, pwd
 * and algo afterwards. The fields are static and certFiles only grows, so a second parse in the
 * same JVM keeps earlier values unless they are reset first.
 */
import com.ixteza.crypto.cmsencryption.CMSEncryption;

import java.io.File;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Arguments
{

  public static final String VERSION = "V1.1";
	/**
	 * Named after CMSEncryption, so these messages go to the same log category as the encryption
	 * code.
	 */
	private final static Logger logger = Logger.getLogger(CMSEncryption.class);
	protected static File inFile = null;
	protected static File outDir = null;
	/**
	 * Raw Vector of File. Every value following -c is appended, so several certificates can be
	 * given.
	 */
	protected static Vector certFiles = new Vector();
	protected static char[] pwd = null;
	protected static String algo = null;
	/**
	 * Defaults to true. Only a -d value changes it: Boolean.valueOf gives true for the text true
	 * in any case, and false for anything else.
	 */
	protected static boolean addDateTimeToEncryptedFile = true;

 protected static void log(final String msg)
 {
 	Arguments.log(msg, null);
 }

 public static void loadLog4jConfigurationIfNeeded() {
    try {
      PropertyConfigurator propertyConfigurator = new PropertyConfigurator();

      // chargement du fichier des propriétés
      propertyConfigurator.doConfigure(
          "log4j.properties",
          new Hierarchy(Logger.getRootLogger())
      );
    } catch (Exception e) {
      // Any configuration failure is printed and ignored, so the tool still runs with whatever
      // log4j setup is otherwise in effect.
      System.out.println("Log4j configuration discarded EX:" + e);
    }
  }

 protected static void log(final String msg, final Throwable t)
 {
 	System.out.println(msg); // always log in stdout, also in stderr when there is a throwable
 	if (t != null)
 			{
 				System.err.println(msg);
 		t.printStackTrace();
 			}
 }


   /**
	 * Util to add date time just after the filename (but before the extension)
	 * @param pFilename
	 * @return newFilename or pFilename if disabled
	 */
	public static String addDateTimeIfConfigured(final String pFilename)
	{
		String ret;
		if (addDateTimeToEncryptedFile)
		{
			// Splits at the last dot only, so 'report.txt.enc' becomes 'report.txt_<17-digit
			// stamp>.enc'. A name without a dot simply gets the stamp appended.
			int li=pFilename.lastIndexOf(".");
			String begin;
			String ext;
			if (-1!=li)
			{
				begin = pFilename.substring(0,li); // before the ext
				ext = pFilename.substring(li); // the ext
			}
			else
			{
				begin=pFilename;
				ext="";
			}

			// Created per call because SimpleDateFormat instances are not thread-safe. The
			// milliseconds keep names from two runs in the same second apart.
			SimpleDateFormat DATEFORMAT=new SimpleDateFormat("yyyyMMddHHmmssSSS");
			ret = begin + "_" + DATEFORMAT.format(new Date()) + ext;
		}
		else
		{
			ret = pFilename;
		}
		return ret;
	}
	public static void readArguments(final String[] args)
	throws java.lang.Exception
{
  try
  {
			// Must precede any use of the BC provider, such as the PKCS12 keystore lookup in
			// Decrypt. Adding it again when it is already installed has no effect.
			Security.addProvider(new BouncyCastleProvider()); 			// mandatory for the BC provider
			String lastCmd=null;

			for (int i=0;i<args.length;i++)
			{
				// lastCmd still holds the previous flag here, so the token that follows -p is
				// masked in the log.
				if (! "-p".equals(lastCmd))
				{
					logger.info("Arguments;readArguments;info;args["+i+"];"+args[i]);
				}
				else
				{
					logger.info("Arguments;readArguments;info;args["+i+"];*****"); // dont log password
				}
				
				if (args[i].startsWith("-"))
				{
					// lastCmd is never cleared, so every later bare token is taken as a value of
					// that flag. For -i and -o the last value wins, -c adds each one, and values
					// after an unrecognised flag are dropped silently.
					lastCmd = args[i]; // remember
				}
				else if (lastCmd != null)
				{
					if ("-i".equals(lastCmd)) // encrypt file mandatory
					{
						inFile = new File(args[i]);
					}
					else if ("-o".equals(lastCmd)) // output directory mandatory
					{
						outDir = new File(args[i]);
					}
					else if ("-c".equals(lastCmd)) // certificate file mandatory, may be repeated
					{
						certFiles.add(new File(args[i]));
					}
					else if ("-p".equals(lastCmd)) // pwd
					{
						pwd = args[i].toCharArray();
					}
					else if ("-a".equals(lastCmd)) // algo optionnal
					{
						algo = args[i];
					}
					else if ("-d".equals(lastCmd)) // add date time optionnal
					{
						addDateTimeToEncryptedFile = Boolean.valueOf(args[i]).booleanValue();						
					}
				} else // if not lastCmd
					{
						logger.warn("Arguments;readArguments;warn;args["+i+"];"+"has_been_dump"); // dont log password!
					}
			}
			// Checks run in this order: input file, output directory, certificate list, then each
			// certificate. The first failure aborts, and -p, -a and -d are never checked.
			if (inFile == null)
			{
				throw new Exception("File to encrypt: missing, check -i parameter in line command");
			}
			else if (inFile.exists())
			{
				if (inFile.isFile())
				{
					if (!inFile.canRead())
					{
						throw new Exception("File to encrypt: cannot be red, (inFile.canRead()=false):"+inFile.getAbsolutePath());
					}
				}
				else if (inFile.isDirectory())
				{
					throw new Exception("File to encrypt: it is a directory, it must be a file:"+inFile.getAbsolutePath());
				}
				if (outDir == null)
				{
					throw new Exception("Output directory: missing, check -o parameter in line command");
				}
				else if (outDir.exists())
				{
					if (outDir.isFile())
					{
						throw new Exception("Output directory: it is a file, it must be a directory, check -o parameter in line command:"+outDir.getAbsolutePath());
					}
					else
					{
						if (certFiles.isEmpty())
						{
							throw new Exception("Certificate: missing, check -c parameter in line command:"+certFiles);
						}
						else
						{
							for (Iterator certIter = certFiles.iterator(); certIter.hasNext();)
							{
								File f = (File)certIter.next();

								if (!f.exists())
								{
									throw new Exception("Certificate: file not found :'"+f.getAbsolutePath()+"', check -c parameter in line command");
								}
								else if (f.isFile())
								{
									if (!f.canRead())
									{
										throw new Exception("Certificate: the file cannot be red (canRead()=false) :'"+f.getAbsolutePath()+"', check -c parameter in line command");
									}
								}
								else if (f.isDirectory())
								{
									throw new Exception("Certificate: it is invalid :'"+f.getAbsolutePath()+"' is a directory, check -c parameter in line command");
								}
							} // for chaque certificat
						} // if no certificat
					} // if outdir exists and is not a file
				}
				else
				{
					throw new Exception("Output directory: it does not exist, check -o parameter in line command:"+outDir.getAbsolutePath());
				}
			} // if inFile exists
			else
			{
				throw new Exception("File to encrypt: it does not exist:"+inFile.getAbsolutePath());
			} // if inFile does not exist
		} // try main
		catch (Exception e)
		{
			// Every failure leaves here with an 'Arguments problem:' prefix and the original
			// exception as its cause.
			throw new Exception("Arguments problem:"+e.getMessage(),e);
		} // catch main
	}
}
