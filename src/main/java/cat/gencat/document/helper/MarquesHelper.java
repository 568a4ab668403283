/*
 * Shared constants for the mark-based template service: type codes, list and concatenation
 * formats, the mark delimiter, table limits and the text used when a mark has no data.
 */
package cat.gencat.document.helper;

public class MarquesHelper {
	// Tipus de marques
    public static final String TIPUS_NUMERIC = "N";
    public static final String TIPUS_TEXTE = "T";
    public static final String TIPUS_DATA = "D";
    public static final String TIPUS_IMATGE = "I";
    public static final String TIPUS_MULTIPLE = "M";
    public static final String TIPUS_BOOLEA = "B";
    public static final String TIPUS_TAULA = "Ta";
    
    //Format múltiple
    public static final String FORMAT_MULTIPLE_LLISTA = "itemsLlista";
    /**
     * The list symbol, the concatenation symbol and the mark delimiter all use the same character.
     */
    public static final String SIMBOL_MULTIPLE_LLISTA = "#";
    public static final String FORMAT_MULTIPLE_CONCAT = "itemsConcatenats";
	public static final String SIMBOL_MULTIPLE_CONCAT = "#";
	/**
	 * The template service finds marks in each line by this delimiter and also puts it into a
	 * replaceAll pattern, so there it is read as regular-expression text.
	 */
	public static final String SIMBOL_DELIMITADOR_MARCA = "#";
	
	//Format Data
	public static final String FORMAT_DATA_TEXTE = "dataTexte";
	
	public static final String MARCA_RETORN_SENSE_VALOR = "<<SENSE DADES>>";
	
	//Taules
	public static final String MARCA_TAULA_AMB_MARGE = "1";
	public static final String MARCA_TAULA_SENSE_MARGE = "0";
	public static final String MARCA_TAULA_AMB_CAPCALERA = "1";
	public static final String MARCA_TAULA_SENSE_CAPCALERA = "0";
	public static final int MARCA_TAULA_AMPLE_MAXIM = 100;
	public static final int MARCA_TAULA_AMPLE_MINIM = 0;
	public static final int MARCA_TAULA_LONGITUD_PARAMETRES_TAULA = 2;    
}
