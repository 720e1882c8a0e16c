/**
 * Same as Encrypt, under another name.
 */
public class CreateSMime extends Encrypt
{
}
