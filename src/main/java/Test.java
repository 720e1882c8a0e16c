/*
 * Runs an encrypt-then-decrypt round trip on fixed files in one directory and prints whether the
 * decrypted bytes match the original.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

public class Test
{
	
	private static final String DIR="c:/dev/NTIC_Crypto_Java/NTIC_Crypto_Java/x509/";
	private static final String PLAINTEXT= DIR + "plaintext.txt";
	public static void main(String[] arguments)
	{
		try
		{
			// -d false keeps the output name at plaintext.txt.enc, which the decrypt step below
			// expects.
			String[] args = new String[]{			
			"-i",PLAINTEXT,
			"-o",DIR,
			"-c",DIR+"encipherment.cer",
			"-d","false"};
			CreateSMime.main(args);
			}
		catch(Exception e)
			{
				System.out.println("EX:"+e);
			}
			// The argument fields are static and shared with Encrypt, so they are cleared first.
			// Otherwise the .cer file would stay first in certFiles and be loaded as the keystore.
			Decrypt.inFile=null;
			Decrypt.outDir=null;
			Decrypt.certFiles=new Vector();
			Decrypt.pwd=null;
			Decrypt.algo=null;
					
			try
			{
					// The leading 'decrypt' token comes before any flag, so readArguments only
					// logs a warning for it.
					Decrypt.main(new String[]{
			"decrypt",						
			"-i",PLAINTEXT+".enc",			
			"-o",DIR,
			"-c",DIR+"encipherment.p12",
			"-p","123456"});
			try
			{
			File ori=new File(PLAINTEXT);
			File dec=new File(PLAINTEXT+".enc.dec");
			byte[] BUF_ori=readFully(ori);
			byte[] BUF_dec=readFully(dec);
			if (! Arrays.equals(BUF_dec,BUF_ori))
			{
				throw new Exception("NOT EQUALS!");
			}
			System.out.println("COMPARE OK");
			}
			catch(Exception e)
			{
			System.out.println("COMPARE EX:"+e);
			}
				}
		catch(Exception e)
			{
				System.out.println("DECRYPT EX:"+e);
			}
	} // main
	
	private static byte[] readFully(final File f)
	throws IOException
	{
		InputStream in = new FileInputStream(f);
		// Sized from the file length. The loop repeats because a single read may return fewer
		// bytes.
		final byte[] BUF=new byte[(int)f.length()];
		int red=0;
		int n;
		while (red < BUF.length && -1 != (n=in.read(BUF,red,BUF.length-red)))
				{
				red += n;
				}
		in.close();
		return BUF;		
	}
}

// Local Variables:
// c-basic-offset: 2
// End:
