package cat.gencat.document.generacioDocuments;

import cat.gencat.document.model.LlistaFilaParametre;
import cat.gencat.document.model.LlistaImatge;

import java.util.Map;

/**
 * Aquesta interfície conté les operacions que han de complir les implementacions de generador de documents.
 *
 */
public interface DocumentGeneratorService
{
    /**
     * <p>Aquest mètode permet elaborar un document a partir d'una plantilla RTF.</p>
     * <p>A partir d'una llista de marques i d'una llista de paràmetres, crea un document RTF a partir d'un
     * altre document RTF (plantilla).</p>
     * 
     * @param    inRTF       La plantilla sobre la qual s'aplicaran els canvis.
     * @param    llistaFilaParametre   La taula de paràmetres que substituiran les marques de la plantilla.
     *                            Les columnes die la taula han de ser les següents:
     *                            - Pos = Posició del paràmetre.
     *                            - Etiqueta = Etiqueta a cercar per aplicar el paràmetre.
     *                            - Long = Longitud màxima del paràmetre.
     *                            - Valor = Text que substituirà l'etiqueta entre delimitadors.
     * @param    imatges     Llista d'imatges.
     * 
     * @return   El document amb les marques substituïdes.
     * 
     * @throws DocumentGeneratorException
     */
    public byte[] getDocument(byte[] inRTF, LlistaFilaParametre llistaFilaParametre, LlistaImatge imatges) throws Exception;
    
    /**
     * Obté les querys diferents de la llista de marques.
     * 
     * @return La llista de querys
     * @throws Exception
     */
    public Map getLlistaQuerys() throws Exception;
    
}
