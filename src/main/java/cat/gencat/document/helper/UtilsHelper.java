package cat.gencat.document.helper;

import cat.gencat.document.generacioDocuments.DocumentGeneratorServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Helper amb mètodes utils pels mètodes de les classes del servei de
 * generació de documents.</p>
 * 
 */
public class UtilsHelper
{
	// log de l'aplicació
    private final static Log log = LogFactory.getLog(DocumentGeneratorServiceImpl.class);
    
    /**
     * <p>Remplaça una cadena antiga per una de nova.</p>
     * 
     * @param origen        La cadena d'inici
     * @param cadenaAntiga  La cadena que es vol reemplaçar
     * @param novaCadena    La nova cadena per la qual es vol substituir
     * @return String
     */
	public static String replace(String origen, String cadenaAntiga, String novaCadena)
	{
        // Logs under the service's category, so helper messages appear with getDocument's.
        log.debug("replace::INICI");
		StringBuffer buffer = new StringBuffer();
        // A null origen yields an empty string, not null.
        if (origen != null)
        {
            // cadenaAntiga must not be null. An empty one skips the loop, which would otherwise
            // keep matching at the same index, and origen is returned unchanged.
            int mida = cadenaAntiga.length();
            int trobat = -1;
            int inici=0;
            
            // Replacement is literal, non-overlapping and left to right, and inserted text is not
            // rescanned. For example, replace("aaa","aa","b") gives "ba".
            while (mida > 0 && (trobat = origen.indexOf(cadenaAntiga, inici)) >= 0)
            {
                buffer.append(origen.substring(inici, trobat));
                buffer.append(novaCadena);
                inici = trobat + mida;
            }
            
            buffer.append(origen.substring(inici));
        }
        else
            buffer.append("");
        log.debug("replace::FI");
        return buffer.toString();
	}
	
	/**
	 * <p>Converteix un tipus byte[] a hexadecimal</p>
	 * 
	 * @param   buffer   el byte que es vol convertir
	 * @return  String en hexadecimal
	 */
	public static String toHex(byte[] buffer)
	{
        log.debug("toHex::INICI");
		String retorna = "";
		
		for (int i = 0; i < buffer.length; i++)
		{
			// Java bytes are signed, so negatives are shifted into 0..255. For example, -1 becomes
			// 255, which prints "ff".
			int hex = buffer[i]; 
			if(hex < 0)
				hex += 256;
			
			// Pads to two digits, so 10 prints "0a".
			if(hex >= 16)
				retorna = retorna + Integer.toHexString(hex) + " ";
			else
				retorna = retorna + "0" + Integer.toHexString(hex) + " ";
		}
		// Each byte is followed by a space, and the result ends with a newline. An empty array
		// gives just "\n".
		retorna = retorna + "\n";
        log.debug("toHex::FI");
		return retorna;
	}
}
