package com.ixteza.crypto.cmsencryption;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;

/**
 * CMS encryption-decryption for x509 certificates.<br/>
 * It relies on http://www.bouncycastle.org/java.html project.
 */

public class CMSEncryption {

	private final static Logger logger = Logger.getLogger(CMSEncryption.class);

	public final static String DES_EDE3_CBC = "DES_EDE3_CBC";

	public final static String AES128_CBC = "AES128_CBC";

	public final static String AES192_CBC = "AES192_CBC";

	public final static String AES256_CBC = "AES256_CBC";

	/**
	 * Encrypt the file 'infile' to the file 'outfile'. Each recipients of the
	 * cers array will be able to decrypt the encrypted file.
	 * 
	 * @param infile
	 *            the file to crypt
	 * @param outfile
	 *            the crypted file
	 * @param cers
	 *            List of recipients
	 * @throws CMSEncryptionException
	 */
	public void encrypt(File infile, File outfile, X509Certificate[] cers, String algo) throws CMSEncryptionException {

		OutputStream out = null;
		try {

			logger.info("CMSEncryption;encrypt;info;infile;" + infile.getAbsolutePath() + ";outfile;"
					+ outfile.getAbsolutePath() + ";algo;" + algo);

			try {
				out = new BufferedOutputStream(new FileOutputStream(outfile));
			} catch (Exception e) {

				throw new CMSEncryptionException("outputfile_cannot_be_created due to " + e, e);
			}

			if (cers == null || cers.length == 0) {

				logger.error("CMSEncryption;encrypt;error;certificate_array_is_empty");
				throw new Exception("certificate_array_is_empty");
			}

			// Create generator and add recipients
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();

			CMSEnvelopedData cms;

			int keysAdded = 0;

			for (int i = 0; i < cers.length; i++) {

				// A certificate is used only if it has the keyEncipherment bit set and is within
				// its validity period now. A certificate that fails either check is only logged
				// and skipped.
				boolean isKeyUsageOK = isKeyUsageValidForKeyEncipherment(cers[i]);
				boolean isTimeOK = isTimeValid(cers[i]);

				if (!isKeyUsageOK)
					logger.warn("CMSEncryption;encrypt;warn;invalid_certificate;bad_keyusage;subjectDN;"
							+ cers[i].getSubjectDN());
				if (!isTimeOK)
					logger.warn("CMSEncryption;encrypt;warn;invalid_certificate;not_timevalid;subjectDN;"
							+ cers[i].getSubjectDN() + ";notBefore;" + cers[i].getNotBefore() + ";notAfter;"
							+ cers[i].getNotAfter());

				if ((isKeyUsageOK == true) && (isTimeOK == true)) {

					keysAdded++;
					gen.addKeyTransRecipient(cers[i]);
				}
			}

			// Reached when every certificate was rejected. The plain Exception is rewrapped as
			// CMSEncryptionException by the outer catch.
			if (keysAdded == 0)
				throw new Exception("no_certificate_valid");

			CMSProcessableFile content;

			try {

				content = new CMSProcessableFile(infile);
			} catch (Exception e) {

				logger.error("CMSEncryption;encrypt;error;no_certificate_valid");
				throw new Exception("The file to encrypt '" + infile.getAbsolutePath() + "' cannot be red due to " + e
						+ " " + e.getCause(), e);
			}

			String bc_algo;

			// Maps this class's public algorithm names to the generator's identifiers. Any other
			// name, including null, throws CMSEncryptionException, which the first catch rethrows
			// unchanged.
			if (DES_EDE3_CBC.equals(algo))
				bc_algo = CMSEnvelopedDataGenerator.DES_EDE3_CBC;
			else if (AES128_CBC.equals(algo))
				bc_algo = CMSEnvelopedDataGenerator.AES128_CBC;
			else if (AES192_CBC.equals(algo))
				bc_algo = CMSEnvelopedDataGenerator.AES192_CBC;
			else if (AES256_CBC.equals(algo))
				bc_algo = CMSEnvelopedDataGenerator.AES256_CBC;
			else
				throw new CMSEncryptionException("Unknown algorithm:" + algo, null);

			// "BC" names the Bouncy Castle provider, which must be registered with the JCA before
			// this call.
			cms = gen.generate(content, bc_algo, "BC");
			byte[] enc = cms.getEncoded();

			out.write(enc);
			out.close();
			out = null;
		} catch (CMSEncryptionException e) {
			logger.error("CMSEncryption;encrypt;error;exception;" + e.getMessage() + ";cause;" + e.getCause());
			// Rethrows the same exception object; fillInStackTrace resets its trace to this point.
			throw (CMSEncryptionException) e.fillInStackTrace();

		} catch (Exception e) {

			logger.error("CMSEncryption;encrypt;error;unchecked_exception;" + e.getMessage() + ";cause;" + e.getCause());
			throw new CMSEncryptionException("encryption_failed:" + e, e);
		} finally {
			// out is still set only when the encryption failed after the output file was opened:
			// close it and remove the incomplete output file.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
				outfile.delete();
			}
		}
	}

	private boolean isTimeValid(X509Certificate certificate) {

		Date NOW = new Date();

		// Both comparisons are strict, so a certificate whose notAfter or notBefore equals the
		// current instant still counts as valid.
		if (certificate.getNotAfter().before(NOW))
			return false;

		if (certificate.getNotBefore().after(NOW))
			return false;

		return true;
	}

	/**
	 * If the recipient certificate used in the encryption contains a private
	 * key content in the keystore (and the given password is the good one) the
	 * decryption will be done successfully.
	 * 
	 * @param keyStore
	 *            the keystore containing the unxcrypting certificate private
	 *            key
	 * @param pwd
	 *            the password used to get access to the private key
	 * @throws Exception 
	 */
	public void decrypt(InputStream in, OutputStream out, KeyStore keyStore, char[] pwd) throws Exception {
		
		try {

			CMSEnvelopedData cms = new CMSEnvelopedData(in);

			RecipientInformationStore recipientInfos = cms.getRecipientInfos();

			Collection recipients = recipientInfos.getRecipients();

			int i = 0;
			// If no recipient matches a usable keystore entry, CMSEncryptionException is thrown
			// and nothing is written to out.
			boolean found = false;

			// The loop stops after the first recipient that matches a keystore key entry. i only
			// numbers recipients in the log.
			for (Iterator ite = recipients.iterator(); ite.hasNext() && found != true; i++) {

				RecipientInformation info = (RecipientInformation) ite.next();

				logger.info("CMSEncryption;decrypt;info;Signer #" + i + ": SN:" + info.getRID().getSerialNumber()
						+ " IssuerDN:" + info.getRID().getIssuerAsString() + " SubjectDN:"
						+ info.getRID().getSubjectAsString());
				try {

					Enumeration en = keyStore.aliases();

					while (en.hasMoreElements() && found != true) {

						// Try each certificate in the keystore and try to
						// match the reptient certificate to the keystore.
						// If found then use the private key to get access to
						// the encrypted stuff.

						String alias = (String) en.nextElement();

						X509Certificate candidate = (X509Certificate) keyStore.getCertificate(alias);

						// Candidates are matched on the encoded issuer name and the serial number.
						if (Arrays.equals(candidate.getIssuerX500Principal().getEncoded(), info.getRID()
								.getIssuerAsBytes()) && candidate.getSerialNumber().equals(info.getRID().getSerialNumber())) {
							// Certificat trouvé dans le keystore, il est
							// possible
							// de récupérer la clé privée

							boolean isKeyEncipherment = isKeyUsageValidForKeyEncipherment(candidate);

							if (isKeyEncipherment == true) {

								// found is set only for a key entry, so a matching certificate
								// without a key entry lets the search go on.
								if (keyStore.isKeyEntry(alias)) {
									found = true;

									// La clé privée est dans le keystore et la session peut s'ouvrir
									// on suppose que le mdp de la clé correspond bien à celui du store
									logger.info("CMSEncryption;decrypt;info;PrivateKey;Found;alias;" + alias);

									// The keystore password is reused as the key password.
									PrivateKey privatekey = (PrivateKey) keyStore.getKey(alias, pwd);
									CMSTypedStream recData = info.getContentStream(privatekey, "BC");

									InputStream cinput = recData.getContentStream();

									byte[] BUF = new byte[1024];
									int red;

									logger.info("CMSEncryption;decrypt;info;writing...");

									// Copies the decrypted content in 1024-byte chunks. out is
									// left open for the caller.
									while (-1 != (red = cinput.read(BUF)))
										out.write(BUF, 0, red);

									in.close();

								} else
									logger.info("CMSEncryption;decrypt;info;PrivateKey;NotFound;alias;" + alias);

							} else
								logger.info("CMSEncryption;decrypt;info;KeyUsage;KO;alias;" + alias);
						} else
							logger.info("CMSEncryption;decrypt;info;Alias;DontMatch;alias;" + alias);
					}
				} catch (Exception e) {
					// A failure on this recipient before its key is found, such as a non-X509 entry,
					// is logged, and the next recipient is tried. A failure with the found key, such
					// as a wrong key password or damaged content, is thrown.
					logger.error("CMSEncryption;decrypt;error;cannot_use_this_alias;exception;" + e + ";cause;"
							+ e.getCause());
					if (found)
						throw e;
				}
			}
			if (!found)
				throw new CMSEncryptionException("no_recipient_key_found_in_keystore", null);
		} catch (Exception e) {
			
			logger.error("CMSEncryption;decrypt;error;exception;" + e + ";cause;"
					+ e.getCause());
			
			// Failures outside the per-recipient handling, such as unparsable CMS input, are
			// wrapped with their cause.
			throw new CMSEncryptionException("Cannot decrypt due to " + e + " " + e.getCause(), e);
		}
	}

	/**
	 * getKeyUsage returns null when the extension is absent, which is treated as not allowed.
	 * Index 2 is keyEncipherment in the X.509 KeyUsage bit order.
	 */
	private static boolean isKeyUsageValidForKeyEncipherment(X509Certificate cert) throws Exception {

		boolean[] keyUsages = cert.getKeyUsage();

		if (keyUsages == null)
			return false;

		// index 2 is keyEncipherment
		return keyUsages[2];
	}
}
