package cat.gencat.document.generacioDocuments;

import cat.gencat.document.excepcions.DocumentGeneratorException;
import cat.gencat.document.helper.MarquesHelper;
import cat.gencat.document.helper.UtilsHelper;
import cat.gencat.document.model.LlistaFilaParametre;
import cat.gencat.document.model.LlistaImatge;
import cat.gencat.document.model.Marca;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * <p>Implementació de l'interfície
 * {@link cat.gencat.document.generacioDocuments.DocumentGeneratorService
 * DocumentGeneratorService}</p>
 * 
 */
public class DocumentGeneratorServiceImpl implements
        DocumentGeneratorService {

    // log de l'aplicació
    private final static Log log = LogFactory
        .getLog(DocumentGeneratorServiceImpl.class);

    // llista de marques del servei
    private List llistaMarques;

    // bo del servei
    private DocumentGeneratorBO documentGeneratorBO;

    // delimitador de les marques
    private final String delimitadorMarca = MarquesHelper.SIMBOL_DELIMITADOR_MARCA;

    /**
     * Aquest mètode permet elaborar un document a partir d'una plantilla RTF.
     * 
     * A partir d'una llista de marques i d'una llista de paràmetres, crea un
     * document RTF a partir d'un altre document RTF (plantilla).
     * 
     * @param inRTF
     *                La plantilla sobre la qual s'aplicaran els canvis.
     * @param llistaFilaParametre
     *                La taula de paràmetres que substituiran les marques de la
     *                plantilla.
     * @param imatges
     *                Llista d'imatges.
     * 
     * @return El document amb les marques substituïdes.
     * 
     * @throws Exception
     */
    public byte[] getDocument(byte[] inRTF, LlistaFilaParametre llistaFilaParametre, LlistaImatge imatges) throws Exception {
    	log.debug("getDocument::INICI");
        
        // Comprova la llista de paràmetres
        try{
        	// Only DocumentGeneratorException is rewrapped with the prefix. Other exceptions from
        	// the check propagate unchanged.
        	documentGeneratorBO.comprovarLlistaFilaParametre(llistaFilaParametre);
        }catch (DocumentGeneratorException dge) {
        	log.error("getDocument::" + dge.getMessage());
            throw new DocumentGeneratorException("getDocument::" + dge.getMessage());
        }
        
        // Ordena la llista de marques del servei
        try{
        	// This reassigns the shared field on every call, so after the first call
        	// getLlistaMarques returns the sorted list.
        	llistaMarques = documentGeneratorBO.ordenarLlistaMarques(llistaMarques);
        }catch (DocumentGeneratorException dge) {
        	log.error("getDocument::" + dge.getMessage());
            throw new DocumentGeneratorException("getDocument::" + dge.getMessage());
        }catch (Exception e) {
        	log.error("getDocument::Error genèric: " + e.getMessage());
            throw new DocumentGeneratorException("getDocument:: Error genèric: " + e.getMessage());
        }
        
        // Llegeix el fitxer RTF a tractar
        ByteArrayOutputStream baos = null;
        DataInputStream din = null;
        BufferedReader inputStream = null;
        
        List marquesNoTrobades = new ArrayList();
        
        try {
            baos = new ByteArrayOutputStream();
            din = new DataInputStream(new ByteArrayInputStream(inRTF));
            // The same cp1252 charset is used for decoding here and for encoding the output, so
            // untouched bytes keep their values.
            inputStream = new BufferedReader(new InputStreamReader(din, "cp1252"));

            String inLine = "";
            String inLineOrfe = "";
            int posMarcaIni = -1;
            int posMarcaFin = -1;

            // Tracta el document línia a línia; una marca sense tancar s'uneix a la línia següent
            while ((inLine = inputStream.readLine()) != null) {
            	// This rejoins a line that ended inside an open mark with the next line.
            	if(inLineOrfe != null && !"".equals(inLineOrfe)) {
                	inLine = inLineOrfe + inLine;
                	inLineOrfe = "";
                }

                // Mentre quedi alguna marca per tractar
            	posMarcaIni = documentGeneratorBO.getPosMarcaIniValid(inLine, marquesNoTrobades);
                while (posMarcaIni != -1) {

                    // Obtenir posició del següent delimitador final
                    posMarcaFin = inLine.indexOf(delimitadorMarca,
                        posMarcaIni + 1);

                    // Si hi ha delimitador final de marca
                    if (posMarcaFin != -1) {
              
                        // Agafar el nom de la marca sense delimitadors
                        String sMarca = inLine.substring(posMarcaIni + 1,
                            posMarcaFin);
                        boolean marcaTrobada = false;
                        
                        //Obtenir la marca que té com a nom el text obtingut pel document
                        Marca marca = documentGeneratorBO.marcaEnLlistaMarques(sMarca,llistaMarques);

                        // Si la marca existeix en la llista de marques
                        if (marca != null){
                            try {
                            	// Obtenir el valor de la marca entre delimitadors
                            	String sValor = documentGeneratorBO.obtenirMarca(marca,llistaFilaParametre, imatges);
                                // Substitueix el valor del delimitador per la segona part de la marca
                                inLine = inLine.replaceAll(delimitadorMarca + sMarca + delimitadorMarca, sValor);
                                // Obtenir la posició del següent delimitador de marca
                                posMarcaIni = inLine.indexOf(delimitadorMarca);
                                // This skips the repositioning below, because posMarcaIni has
                                // already been set.
                                continue;

                            } catch (SAXException se){
                                // Logam error i afegim la marca a problematica
                            	log.error("getDocument::marca: '" + marca.getNom() + "'. ERROR: " + se.getMessage());
                                String marcaCompleta = delimitadorMarca + sMarca + delimitadorMarca;
                                
                                // A failed mark is recorded and skipped, so the rest of the line
                                // is still processed.
                                marquesNoTrobades.add(marcaCompleta);
                                // Continua la cerca a partir del final de la marca problemàtica
                                posMarcaIni = inLine.indexOf(delimitadorMarca, posMarcaFin + 1);
                                continue;
                            } catch (DocumentGeneratorException dge) {
                            	log.error("getDocument::marca: '" + marca.getNom() + "'. ERROR: " + dge.getMessage());
                                throw new DocumentGeneratorException("getDocument::marca: '" + marca.getNom() + "'. ERROR: " + dge.getMessage());
                            } catch (Exception e) {
                            	log.error("getDocument::marca: '" + marca.getNom() + "'. ERROR: " + e.getMessage());
                                throw new DocumentGeneratorException("getDocument::marca: '" + marca.getNom() + "'. ERROR: " + e.getMessage());
                            }
                        } else { 
                        	// Sinó, recórrer la llista de marques i mirar si el nom de la marca
                        	// es troba dins del String dins els delimitadors amb la posicio que correspongui a cada lletra del nom de la marca

                        	for (final Iterator<Marca> it = llistaMarques.iterator(); it.hasNext(); ) {
                        		marca = it.next();
                        		
                        		String original = marca.getNom();
                        		StringBuffer ambFiltres = new StringBuffer();

                        		ambFiltres.append(".*");
                        		for (int i = 0; i < original.length(); i++) {
                        			// Letters are not regex-quoted, so a '.', '*' or '(' in a name
                        			// acts as a pattern operator.
                        			ambFiltres.append(original.substring(i, i +1) + ".*");
                        		}
                        		
			    				if (sMarca.matches(ambFiltres.toString())) {
			    			    	// Si la marca existeix en la llista de marques
			    		            try {
			    		            	// Obtenir el valor de la marca entre delimitadors
			    		            	String sValor = documentGeneratorBO.obtenirMarca(marca,llistaFilaParametre, imatges);
			    		                // Collapses "\\" to "\" to match the unescaping replaceAll
			    		                // applies in the exact branch, since the replace below is
			    		                // literal.
			    		                sValor = UtilsHelper.replace(sValor,"\\\\","\\");
			    		                
			    		                // Substitueix el valor del delimitador per la segona part de la marca
			    		                inLine = UtilsHelper.replace(inLine,delimitadorMarca + sMarca + delimitadorMarca, sValor);
			
			    		                marcaTrobada = true;
			
			    		            } catch (SAXException se) {
			    		                // Logam error i afegim la marca a problematica
			    		            	log.error("getDocument::marca: '" + marca.getNom() + "'. ERROR: " + se.getMessage());
			    		                String marcaCompleta = delimitadorMarca + sMarca + delimitadorMarca;

			    		                marquesNoTrobades.add(marcaCompleta);
			                            posMarcaIni = inLine.indexOf(marcaCompleta) + marcaCompleta.length();
			    		            } catch (DocumentGeneratorException dge) {
			    		            	log.error("getDocument::marca: '" + marca.getNom() + "'. ERROR: " + dge.getMessage());
			    		                throw new DocumentGeneratorException("getDocument::marca: '" + marca.getNom() + "'. ERROR: " + dge.getMessage());
			    		            } catch (Exception e) {
			    		            	log.error("getDocument::marca: '" + marca.getNom() + "'. ERROR: " + e.getMessage());
			    		                throw new DocumentGeneratorException("getDocument::marca: '" + marca.getNom() + "'. ERROR: " + e.getMessage());
			    		            }
			    		            // Only the first matching name is used, whether its value
			    		            // succeeded or failed with SAXException.
			    		            break;
			    				}
                        	}
                            
                        }

                        // After a substitution the line has changed, so the scan restarts from the
                        // start. Otherwise it resumes past the closing '#', so that delimiter is
                        // never reused as an opener.
                        if (marcaTrobada) {
                            posMarcaIni = inLine.indexOf(delimitadorMarca);
                        } else {
                            posMarcaIni = inLine.indexOf(delimitadorMarca,
                                posMarcaFin + 1);
                        }
                    } else {
                        // With no closing '#', the whole line, including values already
                        // substituted, is held back and rescanned joined to the next line.
                        posMarcaIni = -1;
                        inLineOrfe = inLine;
                        inLine = "";
                    }
                }//end while
                baos.write(inLine.getBytes("cp1252"));
                // Torna el salt de línia que treu readLine, llevat que la línia quedi pendent
                if ("".equals(inLineOrfe)) {
                	baos.write('\n');
                }
            }//end while
            // An unclosed mark at end of input is written as it stands, with no substitution.
            if(inLineOrfe != null && !"".equals(inLineOrfe)) {
            	baos.write(inLineOrfe.getBytes("cp1252"));
            }
        } finally {
            din.close();
            inputStream.close();
        }
        log.debug("getDocument::FI");
        return baos.toByteArray();
    }
    
    /**
     * <p>Permet obtenir les querys de la llista de marques, generant una llista
     * de querys diferents.</p>
     * <p>Obté la llista de marques aplicada a la plantilla, i en recupera les
     * querys.</p>
     * 
     * @return La llista de querys
     * 
     * @throws DocumentGeneratorException
     */
    public Map getLlistaQuerys() throws Exception {
    	log.debug("getLlistaQuerys::INICI");
        HashMap llistaQuerys = new HashMap();
    
        for (int i = 0; i < llistaMarques.size(); i++) {
            // Any null mark or null value aborts the whole listing.
            if (llistaMarques.get(i) == null) {
                log.error("getLlistaQuerys::Error. Marca nula");
                throw new DocumentGeneratorException("getLlistaQuerys::Error. Marca nula");
            }
            String sValor = ((Marca)llistaMarques.get(i)).getValor();
            if (sValor == null){
                log.error("getLlistaQuerys::Error recuperant el valor de la marca " + ((Marca)llistaMarques.get(i)).getNom());
                throw new DocumentGeneratorException("getLlistaQuerys::Error recuperant el valor de la marca "
                    + ((Marca)llistaMarques.get(i)).getNom());
            }
            String[] sValores = sValor.split(",");
            // Keys on the text before the first comma of each value, so duplicates collapse. For
            // example, "Q1,A" and "Q1,B" give one entry, Q1→Q1.
            llistaQuerys.put(sValores[0], sValores[0]);
        }
        
        log.debug("getLlistaQuerys::FI");
        return llistaQuerys;
    }    
    
    /**
     * Setter de la llista de marques
     * 
     * @param llistaMarques    La llista que es vol injectar.
     */
    public void setLlistaMarques(List llistaMarques) {
        this.llistaMarques = llistaMarques;
    }
    
    /**
     * Getter de la llista de marques
     * 
     * @return La llista de marques
     */
    public List getLlistaMarques() {
        return llistaMarques;
    }
    
    /**
     * Getter del BO
     * 
     * @return El BO
     */
    public DocumentGeneratorBO getDocumentGeneratorBO() {
        return documentGeneratorBO;
    }
    
    /**
     * Setter del BO
     * 
     * @param documentGeneratorBO   El que es vol injectar
     */
    public void setDocumentGeneratorBO(
            DocumentGeneratorBO documentGeneratorBO) {
        this.documentGeneratorBO = documentGeneratorBO;
    }
}
