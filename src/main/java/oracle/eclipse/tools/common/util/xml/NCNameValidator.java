package oracle.eclipse.tools.common.util.xml;

import org.apache.xerces.util.XMLChar;

/**
 * This validator currently uses xerces to test for valid XML names.
 */
public class NCNameValidator
{
    public static boolean isValidNCName( final String stValue )
    {
        // An NCName holds at least one character.
        boolean bStatus = stValue.length() > 0;
        
        for (int i = 0; i < stValue.length(); i++)
        {
        	// The first character must satisfy the stricter NCName start rule; every later
        	// character only the NCName character rule.
        	if (i == 0)
        	{
                bStatus = XMLChar.isNCNameStart(stValue.charAt(i));
        	}
        	else
        	{
                bStatus = XMLChar.isNCName(stValue.charAt(i));
        	}

        	if (!bStatus)
            {
                break;
            }
        }

        return bStatus;
    }
}
