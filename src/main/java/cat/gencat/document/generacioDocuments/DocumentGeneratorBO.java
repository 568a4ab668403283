/*
 * Declares the steps the RTF template service delegates, called in order: check parameters, sort
 * marks, then per line find, look up and render each mark.
 */
package cat.gencat.document.generacioDocuments;

import cat.gencat.document.model.LlistaFilaParametre;
import cat.gencat.document.model.LlistaImatge;
import cat.gencat.document.model.Marca;

import java.util.List;

public interface DocumentGeneratorBO
{
    public List ordenarLlistaMarques (List llistaMarques)
        throws Exception;
    
    public Marca marcaEnLlistaMarques (String sMarca, List llistaMarques)
    throws Exception;
    
    public void comprovarLlistaFilaParametre(LlistaFilaParametre llistaFilaParametre)
    throws Exception;
    
    public String obtenirMarca (Marca marca, LlistaFilaParametre llistaFilaParametre, LlistaImatge imatges)
    throws Exception;    
    
    /**
     * The caller passes the marks that already failed rendering and stops scanning the line when
     * this returns -1.
     */
    public int getPosMarcaIniValid (String inLine, List marquesNoTrobades)
    throws Exception;
}
