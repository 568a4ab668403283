package cat.gencat.document.generacioDocuments;

import cat.gencat.document.excepcions.DocumentGeneratorException;
import cat.gencat.document.helper.MarquesHelper;
import cat.gencat.document.helper.UtilsHelper;
import cat.gencat.document.model.FilaParametre;
import cat.gencat.document.model.LlistaFilaParametre;
import cat.gencat.document.model.LlistaImatge;
import cat.gencat.document.model.Marca;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.type.Type;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.xml.sax.SAXException;

/**
 * Implementació per defecte de {@link DocumentGeneratorBO}.
 */
public class DocumentGeneratorBOImpl extends HibernateDaoSupport implements DocumentGeneratorBO {
	
	/**
	 * The logger is static and shared by every instance.
	 */
	private static final Log log = LogFactory.getLog(DocumentGeneratorBOImpl.class);
	
	/* (non-Javadoc)
	 * @see cat.gencat.document.generacioDocuments.DocumentGeneratorBO#ordenarLlistaMarques(java.util.List)
	 */
	public List ordenarLlistaMarques(List llistaMarques)
    throws Exception {
		final String methodName = "ordenarLlistaMarques";
		log.debug(methodName + "::INICI");
			
		// The list is reordered in place, and the same instance is returned. A mark whose name
		// contains an earlier mark's name at a position after 0 is moved ahead of it. For example
		// ["AB", "XAB"] becomes ["XAB", "AB"]. A name that starts with the other name (indexOf 0)
		// is not moved.
		if (llistaMarques != null && llistaMarques.size() > 1) {
			for (int i = 0; i < llistaMarques.size()-1; i++) {
				Marca marcaActual = (Marca)llistaMarques.get(i);
				for (int j = i+1; j < llistaMarques.size(); j++) {
					Marca marcaComparada = (Marca)llistaMarques.get(j);
					if (marcaComparada.getNom().indexOf(marcaActual.getNom()) > 0) {
						llistaMarques.set(i, marcaComparada);
						llistaMarques.set(j, marcaActual);
						// After a swap, position i holds the other mark, so later comparisons must
						// use the new occupant.
						marcaActual = (Marca)llistaMarques.get(i);
					}
				}
			}
		}
		
		log.debug(methodName + "::FI");
	    return llistaMarques;
	}
	
	/* (non-Javadoc)
	 * @see cat.gencat.document.generacioDocuments.DocumentGeneratorBO#marcaEnLlistaMarques(java.lang.String, java.util.List)
	 */
	public Marca marcaEnLlistaMarques(String nomMarca, List llistaMarques)
    throws Exception {
		final String methodName = "marcaEnLlistaMarques";
		log.debug(methodName + "::INICI");
		
		Marca marcaTrobada = null;
		
		if (llistaMarques != null && llistaMarques.size() > 0) {
			for (int i = 0; i < llistaMarques.size(); i++) {
				Marca marca = (Marca)llistaMarques.get(i);
				// The first mark with exactly this name wins. The result is null when none matches
				// or the list is null or empty.
				if (marca.getNom().equals(nomMarca)) {
					log.debug(methodName + "::marca trobada: " + marca.getNom());
					marcaTrobada = marca;
					break;
				}
			}
		}
		
		log.debug(methodName + "::FI");
		        
	    return marcaTrobada;
	}
	
	/* (non-Javadoc)
	 * @see cat.gencat.document.generacioDocuments.DocumentGeneratorBO#comprovarLlistaFilaParametre(cat.gencat.document.model.LlistaFilaParametre)
	 */
	public void comprovarLlistaFilaParametre(LlistaFilaParametre llista)
    throws Exception {
		final String methodName = "comprovarLlistaFilaParametre";
		log.debug(methodName + "::INICI");
		
		// Null or empty lists pass without checks. Query and parameter names may not be empty.
		// Repeated rows for the same query and parameter are accepted only when their values are
		// equal, so (q, id, 5) twice passes while 5 and 6 throw.
		if (llista != null && llista.getLlista().size() > 1) {
			for (int i = 0; i < llista.getLlista().size(); i++) {
				FilaParametre fParam = (FilaParametre)llista.getLlista().get(i);
				if ("".equals(fParam.getNomQuery()) || "".equals(fParam.getNomParametre())) {
					log.error(methodName + "::no s'han trobat dades en algun camp de l'element " + i + " de la llista de paràmetres.");
					throw new DocumentGeneratorException(methodName + "::no s'han trobat dades en algun camp de l'element " + i + " de la llista de paràmetres.");
				}
				
				//un mateix paràmetre d'una mateixa query no pot tenir valors diferents
				for (int j = i+1; j < llista.getLlista().size(); j++) {
					FilaParametre fParamCompare = (FilaParametre)llista.getLlista().get(j);
					if (fParam.getNomQuery().equals(fParamCompare.getNomQuery())
							&& fParam.getNomParametre().equals(fParamCompare.getNomParametre())
							&& !fParam.getValorParametre().equals(fParamCompare.getValorParametre())) {
						log.error(methodName + "::s'han trobat dades incongruents al fitxer de paràmetres:\nNom de la query: " + fParam.getNomQuery() + "\n" + "Nom del paràmetre: " + fParam.getNomParametre() + "\n" + "Valors obtinguts: " + fParam.getValorParametre() + " i " + fParamCompare.getValorParametre());
						throw new DocumentGeneratorException(methodName + "::s'han trobat dades incongruents al fitxer de paràmetres:\nNom de la query: " + fParam.getNomQuery() + "\n" + "Nom del paràmetre: " + fParam.getNomParametre() + "\n" + "Valors obtinguts: " + fParam.getValorParametre() + " i " + fParamCompare.getValorParametre());
					}
				}
			}
		} else if (llista != null && llista.getLlista().size() == 1) {
			// A single row has nothing to clash with, so only its names are checked.
			FilaParametre fParam = (FilaParametre)llista.getLlista().get(0);
			if ("".equals(fParam.getNomQuery()) || "".equals(fParam.getNomParametre())) {
				log.error(methodName + "::no s'han trobat dades en algun camp de l'element 0 de la llista de paràmetres.");
				throw new DocumentGeneratorException(methodName + "::no s'han trobat dades en algun camp de l'element 0 de la llista de paràmetres.");
			}
		}
		
		log.debug(methodName + "::FI");
	}
	
	/* (non-Javadoc)
	 * @see cat.gencat.document.generacioDocuments.DocumentGeneratorBO#obtenirMarca(cat.gencat.document.model.Marca, cat.gencat.document.model.LlistaFilaParametre, cat.gencat.document.model.LlistaImatge)
	 */
	public String obtenirMarca(Marca marca, LlistaFilaParametre parametres, LlistaImatge imatges)
    throws Exception{
		final String methodName = "obtenirMarca";
		log.debug(methodName + "::INICI");
		String valor = null;
		
		if (marca != null) {
			// Only type "I" is looked up among the images. Every other type is resolved through a
			// named query.
			if (!marca.getTipus().equals(MarquesHelper.TIPUS_IMATGE)) {
				valor = obtenirValorMarca(marca, parametres);
			} else {
				valor = obtenirImatgeMarca(marca, imatges);
			}
		} else {
			log.error(methodName + "::la marca és null.");
			throw new DocumentGeneratorException(methodName + "::la marca és null.");
		}
		
		log.debug(methodName + "::FI");		
	    return valor;
	}
	
	
	
	/**
	 * Obté el valor de la imatge associada a la marca.
	 * @param marca Marca actual per a obtenir la imatge.
	 * @param imatges Conjunt d'imatges de l'informe.
	 * @return Valor de la imatge a afegir a la línia actual.
	 */
	private String obtenirImatgeMarca(Marca marca, LlistaImatge imatges)
    throws Exception{
		final String methodName = "obtenirImatgeMarca";
		log.debug(methodName + "::INICI");
		String valor = null;
		
		if (imatges != null && imatges.getMapaImatges().containsKey(marca.getNom())) {
			byte[] imatge = (byte[])imatges.getMapaImatges().get(marca.getNom());
			String toHex = UtilsHelper.toHex(imatge);
			// Each "\\\\" in the source emits two backslash characters. The same fixed scaling and
			// size values are written for every image.
			valor = "{\\\\pict \\\\picscalex100\\\\picscaley100 \\\\piccropl0\\\\piccropr0\\\\piccropt0\\\\piccropb0\\\\picw7938\\\\pich2011\\\\picwgoal7350\\\\pichgoal3750 \\\\pngblip " + toHex + "}\\\\par\\\\par";
		} else {
			log.error(methodName + "::no es troba la imatge " + marca.getNom() + " a la llista d'imatges.");
			// This is raised as a SAXException, not a DocumentGeneratorException. Callers that
			// tell the two apart treat a missing image like an unresolved query parameter.
			throw new SAXException(methodName + "::no s'han pogut recuperar la imatge " + marca.getNom() + ". Revisi la llista d'imatges. No es substitueix aquesta marca.");
		}
		
		log.debug(methodName + "::FI");
	    return valor;
	}

	/**
	 * Obté el valor de la marca.
	 * @param marca Marca actual per a obtenir el valor.
	 * @param parametres Conjunt de paràmetres de l'informe.
	 * @return Valor de la marca a afegir a la línia actual.
	 */
	private String obtenirValorMarca(Marca marca, LlistaFilaParametre parametres)
    throws Exception{
		
		final String methodName = "obtenirValorMarca";
		log.debug(methodName + "::INICI");
		
		String valor = null;
		
		//parsejam les dades del camp marca.valor
		String[] valorMarcaSplit = marca.getValor().split(",");
		// The value must be "queryName,column" with both parts non-empty. The column is "*" or an
		// integer accepted by Integer.decode. Because split drops trailing empty strings, "q,"
		// yields one part and is rejected.
		if (valorMarcaSplit == null || valorMarcaSplit.length != 2 || "".equals(valorMarcaSplit[0]) || "".equals(valorMarcaSplit[1])) {
			log.error(methodName + "::el camp 'valor' de la marca " + marca.getNom() + " no està ben construït: " + marca.getValor());
			throw new DocumentGeneratorException(methodName + "::el camp 'valor' de la marca " + marca.getNom() + " no està ben construït: " + marca.getValor());
		}
		
		String nomQuery = valorMarcaSplit[0];
		String campSelect = valorMarcaSplit[1];
		
		if (!"*".equals(campSelect)) {
			try {
				// The decoded value is discarded here. This only checks that the column parses,
				// and its range is checked against the query's columns later.
				Integer.decode(campSelect).intValue();
			} catch (NumberFormatException nfe) {
				log.error(methodName + "::el segon valor de la marca " + marca.getNom() + " no és correcte: " + campSelect);
				throw new DocumentGeneratorException(methodName + "::el segon valor de la marca " + marca.getNom() + " no és correcte: " + campSelect);
			}
		}
		
		//executam la query
		Session sessio = this.getSession();
		if (sessio != null) {
			log.debug(methodName + "::sessió Hibernate obtinguda");
			
			Query query = obtenirQuery(nomQuery, parametres, sessio);

			if (query == null) {
				log.error(methodName + "::no s'ha trobat cap query amb nom '" + nomQuery + "'.");
				throw new DocumentGeneratorException(methodName + "::no s'ha trobat cap query amb nom '" + nomQuery + "'.");
			}
			// The list is used only for its row count. Values are read through a separate
			// scroll(), so the query is executed twice.
			List llistaQuery = query.list();
			
			//obtenim el resultat de la query per a ficar-lo a la marca (definit amb la propietat 'valor' de la marca)
			if (!marca.getTipus().equals(MarquesHelper.TIPUS_TAULA)) {
				valor = obtenirValor(query, llistaQuery, campSelect, marca);
			} else {
				valor = obtenirTaula(query, llistaQuery, campSelect, marca);
			}
			
			// A null value here comes only from a table query that had no rows or no columns.
			if (valor == null) {
				log.error(methodName + "::el valor obtingut a partir del resultat de la query " + nomQuery + " és null.");
				throw new DocumentGeneratorException(methodName + "::el valor obtingut a partir del resultat de la query " + nomQuery + " és null.");
			}
			log.debug(methodName + "::el Valor recuperat és: " + valor);
		} else {
			log.error(methodName + ":: no s'ha pogut recuperar la sessió hibernate");
			throw new DocumentGeneratorException(methodName + ":: no s'ha pogut recuperar la sessió hibernate");
		}
		
		log.debug(methodName + "::FI");
	    return valor;
	}
	
	/**
	 * Obté la query identificada amb nomQuery amb els paràmetres substituïts amb el valors de la llista parametres.
	 * @param nomQuery Nom de la query a obtenir.
	 * @param parametres Llista que conté els valors dels paràmetres de la query.
	 * @param sessio Sessió Hibernate.
	 * @return Un objecte Query amb els paràmetres ja substituïts.
	 * @throws Exception
	 */
	private Query obtenirQuery(String nomQuery, LlistaFilaParametre parametres, Session sessio)
    throws Exception{
		final String methodName = "obtenirQuery";
		log.debug(methodName + "::INICI");
		Query retorn = sessio.getNamedQuery(nomQuery);
		
		if (retorn != null) {
			// Parameters are substituted only when the query declares named ones. A query without
			// them never touches the parameter list, even if it is null.
			if (retorn.getNamedParameters().length > 0) {
				log.debug(methodName + "::la query " + nomQuery + " té " + retorn.getNamedParameters().length + " paràmetres.");
				retorn = substituirParametresQuery(retorn, nomQuery, parametres);
			}
		} else {
			log.error(methodName + "::no s'ha trobat una query amb nom: " + nomQuery);
			throw new DocumentGeneratorException(methodName + "::no s'ha robat una query amb nom: " + nomQuery);
		}
		
		log.debug(methodName + "::FI");
	    return retorn;
	}
	
	/*
	 * Substitueix els paràmetres de la query query per part dels valors de la llista parametres.
	 * Es substitueixen tots els paràmetres de la query amb els valors corresponents definits a la llista
	 * de paràmetres.
	 * @param query Query a tractar.
	 * @param nomQuery Nom de la query a tractar.
	 * @param parametres Llista de paràmetres que conté els valors dels paràmetres de la query.
	 * @return Query resultant una vegada tractats els paràmetres.
	 * @throws Exception
	 */
	private Query substituirParametresQuery(Query query, String nomQuery, LlistaFilaParametre parametres)
    throws Exception{
		final String methodName = "substituirParametresQuery";
		log.debug(methodName + "::INICI");
		
		if (parametres != null) {
			String parametresQuery[] = query.getNamedParameters();
			int numParamsQuery = parametresQuery.length;
			log.debug(methodName + "::la query conté " + numParamsQuery + " paràmetres");
			int midaLlistaFilaParametres = parametres.getLlista().size();
			log.debug(methodName + "::la llista de paràmetres té " + midaLlistaFilaParametres + " elements.");
			int numParamsTrobats = 0;

			// Rows for other queries are ignored, so one parameter list can serve several queries.
			for (int i = 0; i < parametresQuery.length; i++) {
				String paramActual = parametresQuery[i];
				log.debug(methodName + "::paràmetre recuperat: " + paramActual);

				//recorrem la llista de paràmetres buscant-ne la correspondència a partir del nomQuery i de nomParametre
				for (int j = 0; j < midaLlistaFilaParametres; j++) {
					FilaParametre fp = (FilaParametre)parametres.getLlista().get(j);
					if (nomQuery.equals(fp.getNomQuery()) && paramActual.equals(fp.getNomParametre())) {
						query.setParameter(fp.getNomParametre(), fp.getValorParametre());
						log.debug(methodName + "::paràmetre substituit: " + fp.getNomParametre());
						// Every row matching both the query name and the parameter name is
						// counted. The check below therefore needs exactly one row per declared
						// parameter. A missing row lowers the count, a repeated row raises it, and
						// either case throws.
						numParamsTrobats++;
					}
				}
			}
			
			if (numParamsTrobats != numParamsQuery) {
				log.error(methodName + "::no s'han pogut substituir tots els paràmetres de la query " + nomQuery + ". Revisi la llista de paràmetres. No es substitueix aquesta marca.");
				throw new SAXException(methodName + "::no s'han pogut substituir tots els paràmetres de la query " + nomQuery + ". Revisi la llista de paràmetres. No es substitueix aquesta marca.");
			}
			
		} else {
			log.error(methodName + "::la query " + nomQuery + " necessita paràmetres però la llista de paràmetres és nul·la.");
			throw new DocumentGeneratorException(methodName + "::la query " + nomQuery + " necessita paràmetres però la llista de paràmetres és nul·la.");
		}

		log.debug(methodName + "::FI");
		return query;
	}
	
	/**
	 * Obté el resultat de la query que es mostra al camp valor de la marca
	 * corresponent.
	 *
	 * @param query Query de la qual es vol obtenir resultat per a mostrar a aquesta marca.
	 * @param llistaQuery Llista que conté els resultats d'executar la query artument.
	 * @param campSelect Camp del resultat que ha de ser mostrat.
	 * @param marca Marca amb totes les seves propietats.
	 * 
	 * @return valor Valor de la marca.
	 * @throws Exception
	 */
	private String obtenirValor(Query query, List llistaQuery, String campSelect, Marca marca)
    throws Exception {
		final String methodName = "obtenirValor";
		log.debug(methodName + "::INICI");
		String valorRetorn = null;
		int numColumna;
		if ("*".equals(campSelect)) {
			// "*" is allowed only when the query returns a single column, and it reads column 0.
			if (query.getReturnTypes().length == 1) {
				numColumna = 0;
			} else {
				log.error(methodName + "::s'han trobat " + query.getReturnTypes().length + " columnes per a una consulta amb '*' com a paràmetre");
				throw new DocumentGeneratorException(methodName + "::s'han trobat " + query.getReturnTypes().length + " columnes per a una consulta amb '*' com a paràmetre");
			}
		} else {
			// Column indexes are zero-based, so a query with 3 columns accepts 0 to 2.
			int numColumnesQuery = query.getReturnTypes().length-1;
			numColumna = Integer.decode(campSelect).intValue();
			if (numColumna < 0 || numColumna > numColumnesQuery) {
				log.error(methodName + "::la columna " + campSelect + " es troba fora de rang del select de la query. Posició màxima permesa: " + numColumnesQuery);
				throw new DocumentGeneratorException(methodName + "::la columna " + campSelect + " es troba fora de rang del select de la query. Posició màxima permesa: " + numColumnesQuery);
			}
		}
		
		Type tipus[] = query.getReturnTypes();
		ScrollableResults sResult = query.scroll();
		try {
			sResult.first();
			// Any type other than "M" needs exactly one row. Zero rows also throw.
			if (!marca.getTipus().equals(MarquesHelper.TIPUS_MULTIPLE)) {
				log.debug(methodName + "::la marca NO és de tipus múltiple.");
				if (llistaQuery.size() == 1) {
				
					String queryResult = queryListResultToString(tipus[numColumna], sResult.get(numColumna));
					valorRetorn = getMarcaFormatejada(queryResult, marca);
					log.debug(methodName + "::el valor de retorn de la marca NO múltiple és: " + valorRetorn);
				
				} else {
					log.error(methodName + "::s'han trobat " + llistaQuery.size() + " registres diferents quan es cercava un registre únic");
					throw new DocumentGeneratorException(methodName + "::s'han trobat " + llistaQuery.size() + " registres diferents quan es cercava un registre únic");
				}
			} else {
				log.debug(methodName + "::la marca és de tipus múltiple.");
			
				StringBuffer valorBuffer = new StringBuffer();
				// Only the "itemsLlista" format collects rows. Any other format leaves the buffer
				// empty, and it is then rendered as "<<SENSE DADES>>".
				if (marca.getFormat().equals(MarquesHelper.FORMAT_MULTIPLE_LLISTA)) {
					for (int i = 0; i < llistaQuery.size(); i++) {
						if (i == 0) {
							valorBuffer.append(queryListResultToString(tipus[numColumna], sResult.get(numColumna)));
						} else {
							// Rows are joined with "#", so rows "a", "b", "c" give "a#b#c". A null row
							// becomes an empty item, and getItemsLlista drops it.
							valorBuffer.append(MarquesHelper.SIMBOL_MULTIPLE_LLISTA);
							valorBuffer.append(queryListResultToString(tipus[numColumna], sResult.get(numColumna)));
						}
						sResult.next();
					}
				}
				valorRetorn = getMarcaFormatejada(valorBuffer.toString(), marca);
				log.debug(methodName + "::el valor de retorn de la marca múltiple és: " + valorRetorn);
			}
		} finally {
			//ens asseguram que es tanqui el cursor del ResultSet
			sResult.close();
		}
		
		log.debug(methodName + "::FI");
	    return valorRetorn;
	}

	

	/**
	 * Obtenim la representació String de l'Object a partir del seu tipus passat com a paràmetre
	 * @param tipus Objecte de tipus Type
	 * @param object Object a convertir a String
	 * @return Representació en String de object.
	 */
	private String queryListResultToString(Type tipus, Object object)
	throws Exception {
		final String methodName = "queryListResultToString";
		log.debug(methodName + "::INICI");
		String retorn = null;
		
		// A null column value becomes "", which single-value marks render as "<<SENSE DADES>>".
		if (object != null) {
			
			// Types are matched by exact equality with getReturnedClass(), not by instanceof. A
			// type reporting a subclass falls through to the String branch.
			if (Date.class.equals(tipus.getReturnedClass())) {
				SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				// This pattern must stay identical to the one getMarcaFormatejada parses, or "D"
				// marks cannot read the value back.
				retorn = inputDateFormat.format(object);
				
			} else if (Integer.class.equals(tipus.getReturnedClass())) {
				retorn = object.toString();
				
			} else if (BigDecimal.class.equals(tipus.getReturnedClass())) {
				retorn = object.toString();
					
			} else if (Boolean.class.equals(tipus.getReturnedClass())) {
				retorn = object.toString();
					
			} else if (Double.class.equals(tipus.getReturnedClass())) {
				retorn = object.toString();
					
			} else if (Character.class.equals(tipus.getReturnedClass())) {
				retorn = object.toString();
					
			} else {
				// Any type not listed above must be a String. A ClassCastException is rethrown as
				// DocumentGeneratorException.
				try {
					retorn = (String)object;
					// Each "\" becomes "//", so "a\b" yields "a//b".
					retorn = UtilsHelper.replace(retorn, "\\", "//");
				} catch (Exception e) {
					log.error(methodName + "::no s'ha pogut fer la conversió per defecte a tipus string del tipus: " + tipus.getReturnedClass());
					throw new DocumentGeneratorException(methodName + "::no s'ha pogut fer la conversió per defecte a tipus string del tipus: " + tipus.getReturnedClass());
				}
			}
		} else {
			retorn = "";
		}
		log.debug(methodName + "::FI");
		return retorn;
	}
	
	/**
	 * Obté la taula amb els resultats la query passat com a argument.
	 * La propietat format de la marca ha de tenir el format <marge 1/0>;<cap 1/0>,<ample1>;<ample2>;...;<ample n(columna)>
	 * @param query Query de la qual es volen mostrar els resultats.
	 * @param llistaQuery Llista que conté els resultats de la query.
	 * @param campSelect Caràcter '*' que identifica que es volen els 
	 * 	valors de tots els camps del resultat.
	 * @param marca Marca que conté el format que ha de tenir la taula.
	 * @return Taula amb els resultats de la query formatats amb els paràmetres
	 * 	de format de la marca.
	 * @throws Exception
	 */
	private String obtenirTaula(Query query, List llistaQuery, String campSelect, Marca marca)
    throws Exception {
		final String methodName = "obtenirTaula";
		log.debug(methodName + "::INICI");
		
		String retorn = null;
		
		//s'obtenen el nombre de files i de columnes que ha de tenir la taula a partir del length del llistaQuery i de l'array de Type del query
		int numFilesQuery = llistaQuery.size();
		int numColumnesQuery = query.getReturnTypes().length;
		
		// A query with no rows or no columns returns null here, which the caller turns into an
		// exception.
		if (numFilesQuery > 0 && numColumnesQuery > 0) {
			//parsejam la propietat marca.format
			String formatSplit[] = marca.getFormat().split(",");
			String parametresTaula[] = formatSplit[0].split(";");
			// The format must be "border;header,width1;width2;...", with border and header each
			// "0" or "1". For example "1;1,30;70" means borders, a header row and two columns.
			if (MarquesHelper.MARCA_TAULA_LONGITUD_PARAMETRES_TAULA != parametresTaula.length || !(MarquesHelper.MARCA_TAULA_AMB_MARGE.equals(parametresTaula[0]) || MarquesHelper.MARCA_TAULA_SENSE_MARGE.equals(parametresTaula[0])) || !(MarquesHelper.MARCA_TAULA_AMB_CAPCALERA.equals(parametresTaula[1]) || MarquesHelper.MARCA_TAULA_SENSE_CAPCALERA.equals(parametresTaula[1]))) {
				log.error(methodName + "::el valor del 'format' és incorrecte: " + marca.getFormat());
				throw new DocumentGeneratorException(methodName + "::el valor del 'format' és incorrecte: " + marca.getFormat());
			}
			if (!"*".equals(campSelect)) {
				log.error(methodName + "::la propietat 'valor' és incorrecta. S'esperava '*' com a segon argument i s'ha rebut: " + campSelect);
				throw new DocumentGeneratorException(methodName + "::la propietat 'valor' és incorrecta. S'esperava '*' com a segon argument i s'ha rebut: " + campSelect);
			}
			
			String ampleColumna[] = formatSplit[1].split(";");
			int percentatgeTotal = 0;
			//comprovam que la suma dels amples estigui entre 0 i 100
			for (int i = 0; i < ampleColumna.length; i++) {
				try {
					percentatgeTotal += Integer.decode(ampleColumna[i]).intValue();
				} catch (NumberFormatException nfe) {
					log.error(methodName + "::no s'ha pogut obtenir el valor numèric de " + ampleColumna[i]);
					throw new DocumentGeneratorException(methodName + "::no s'ha pogut obtenir el valor numèric de " + ampleColumna[i]);
				}
			}
			// Only the sum is bounded, to between 0 and 100. Individual widths may be any decoded
			// integer.
			if (!(MarquesHelper.MARCA_TAULA_AMPLE_MAXIM >= percentatgeTotal && percentatgeTotal >= MarquesHelper.MARCA_TAULA_AMPLE_MINIM)) {
				log.error(methodName + "::els percentatges d'ample de la taula no es troben en l'interval 0-100%: " + percentatgeTotal);
				throw new DocumentGeneratorException(methodName + "::els percentatges d'ample de la taula no es troben en l'interval 0-100%: " + percentatgeTotal);
			}
			
			Type tipus[] = query.getReturnTypes();
			ScrollableResults sResult = query.scroll();
			try {
				sResult.first();
			
				StringBuffer bufferTaula = new StringBuffer();
				bufferTaula.append(" \\\\par");
				boolean marge = !MarquesHelper.MARCA_TAULA_SENSE_MARGE.equals(parametresTaula[0]);
				boolean cap = !MarquesHelper.MARCA_TAULA_SENSE_CAPCALERA.equals(parametresTaula[1]);
				//la fila -1 correspon a la capçalera
				int fila = cap ? -1 : 0;
				// Row -1 is the header. It reads nothing from the cursor, and the cursor only advances
				// on data rows.
				String[] capsalera = null;
				// Header labels and alignments are split only when the header flag is on. Each array
				// needs an entry per column.
				if(fila == -1 && marca.getCapsalera() !=null)capsalera = marca.getCapsalera().split(";");
				String[] alineacioCapsalera = null;
				if(fila == -1 && marca.getAlineacioCapsalera() !=null)alineacioCapsalera = marca.getAlineacioCapsalera().split(";");
				String[] alineacioColumnes = null;
				if(marca.getAlineacioColumnes() !=null)alineacioColumnes = marca.getAlineacioColumnes().split(";");
				String[] tipusDades = null;
				if(marca.getTipusDades() !=null)tipusDades = marca.getTipusDades().split(";");
				for (; fila < numFilesQuery; fila++) {
				
					//primer afegim el header d'inicialització de la taula a la fila
					bufferTaula.append("\\\\trowd \\\\trqc \\\\trgaph108 \\\\trrh0 \\\\trleft0");
				
					//una vegada afegit el header d'inicialització de la fila, afegim la informació de la llargada de cada cel·la
					int ampleAcumulat = 0;
					for (int columna = 0; columna < numColumnesQuery; columna++) {
						// Widths are percentages scaled by 100 and accumulated, so each \cellx value
						// is the right edge of its column. For example widths "30;70" give cellx3000
						// and cellx10000. The width list needs an entry for every query column.
						ampleAcumulat += Integer.decode(ampleColumna[columna]).intValue()*100;
						bufferTaula.append("\\\\clbrdrt\\\\brdrth \\\\clbrdrl\\\\brdrth \\\\clbrdrb\\\\brdrth \\\\clbrdrr\\\\brdrth");
						bufferTaula.append("\\\\cellx" + ampleAcumulat + " ");
					}
				
					//ja tenim afegit el header d'inicialització i les propietats de les cel·les, ara afegim el valor obtingut
					//a partir de llistaQuery obtingut en executar la query.
					String valor;
					for (int columna = 0; columna < numColumnesQuery; columna++) {
					
						if(fila!=-1){
							valor = queryListResultToString(tipus[columna], sResult.get(columna));
						
							// For "N" columns the text is parsed as a Double, formatted with the
							// default-locale NumberFormat and then converted to comma decimals.
							if(tipusDades != null && MarquesHelper.TIPUS_NUMERIC.equalsIgnoreCase(tipusDades[columna])&& valor!=null && !"".equals(valor)) {
								/*
								 * Ajust del format de les 
								 * quantitats numèriques (format català)
								 */
								valor = NumberFormat.getInstance().format(Double.parseDouble(valor));
							
								/* Si no existeix el format del numero, posam un format 2 decimals*/
								valor = this.aplicaFormatLocalData(valor);
							}

							if(alineacioColumnes!= null){
								// "C" centres and "D" right-aligns, compared case-insensitively. Any
								// other value keeps the default alignment.
								if(alineacioColumnes[columna].equalsIgnoreCase("C"))valor ="\\\\pard\\\\intbl\\\\qc "+ valor;
								if(alineacioColumnes[columna].equalsIgnoreCase("D"))valor ="\\\\pard\\\\intbl\\\\qr "+ valor;
				
							}
					
						}else{
							if(capsalera!=null){
								valor ="\\\\b " + capsalera[columna] +" \\\\b0";
								if(alineacioCapsalera!= null){
									if(alineacioCapsalera[columna].equalsIgnoreCase("C"))valor="\\\\pard\\\\intbl\\\\qc "+ valor;
									if(alineacioCapsalera[columna].equalsIgnoreCase("D"))valor="\\\\pard\\\\intbl\\\\qr "+valor;
								}
							}else{
								// With the header flag on but no labels, the header row is drawn with
								// empty cells.
								valor = "";
							}
						}
					
						bufferTaula.append("\\\\pard\\\\intbl ");
						bufferTaula.append(valor);
						bufferTaula.append("\\\\cell");
					}
				
					//una vegada afegida la fila, afegim la marca de final de fila
					bufferTaula.append("\\\\pard \\\\intbl \\\\row");

					if(fila!=-1)sResult.next();
				}
			
				//al final del bucle anterior el paràmetre del buffer tendrà tota la informació necessària per a formatar la taula
				bufferTaula.append("\\\\pard");
			
				// With the border flag at "0", every border style word is removed from the table text
				// after it is built. The cell border words are left without a style.
				if (!marge) {
					retorn = UtilsHelper.replace(bufferTaula.toString(), "\\\\brdrth", "");
				} else {
					retorn = bufferTaula.toString();
				}
			} finally {
				//ens asseguram que es tanqui el cursor del ResultSet
				sResult.close();
			}
		}
		
		log.debug(methodName + "::FI");
	    return retorn;
	}
	
	/**
	 * Donat el valor obtingut amb la query, el formata correctament depenent
	 * del tipus de marca, ex. si la marca és una data li aplica el format corresponent.
	 * @param valor Valor obtingut amb la query.
	 * @param marca Marca amb el tipus i el format a aplicar.
	 * @return Valor formatat en format String.
	 * @throws DocumentGeneratorException
	 */
	private String getMarcaFormatejada(String valor, Marca marca)
    throws Exception{
		final String methodName = "getMarcaFormatejada";
		log.debug(methodName + "::INICI");
		
		String retorna = valor;
		
		log.debug(methodName + "::Tractarem la marca + "+ marca.getNom() + " del tipus " + marca.getTipus());
		log.debug(methodName + "::Li aplicarem el valor " + retorna);
		
		// This placeholder applies to every mark type before any type-specific formatting.
		if(valor == null || "".equals(retorna)){
			retorna = MarquesHelper.MARCA_RETORN_SENSE_VALOR;
		} else {
			// Only types N, D, M and B are reformatted. Any other type returns the value
			// unchanged.
			if (marca.getTipus().equals(MarquesHelper.TIPUS_NUMERIC)) {
				
				retorna = getNumberFormat(marca.getNom(), valor, marca.getFormat());
				
			} else if (marca.getTipus().equals(MarquesHelper.TIPUS_DATA)) {
				
				SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				try {
					Date fecha = inputDateFormat.parse(valor);
					// "dataTexte" selects the Catalan text form. Any other format is used as a
					// SimpleDateFormat pattern.
					if(marca.getFormat().equals(MarquesHelper.FORMAT_DATA_TEXTE)){
						retorna = getDataAmbFormatTexte(marca.getNom(), fecha);
					} else {
						retorna = getDataFormat(marca.getNom(), fecha, marca.getFormat());
					}
				} catch (Exception e) {
					throw new DocumentGeneratorException(methodName + "::la marca " + marca.getNom() + " no ha pogut obtenir l'objecte Date del valor: " + valor);
				}
				
			} else if (marca.getTipus().equals(MarquesHelper.TIPUS_MULTIPLE)) {
				
				if (marca.getFormat().equals(MarquesHelper.FORMAT_MULTIPLE_LLISTA))
					retorna = getItemsLlista(marca.getNom(), valor);
				
			} else if (marca.getTipus().equals(MarquesHelper.TIPUS_BOOLEA)) {
				
				retorna = getBoolFormat(marca.getNom(), valor, marca.getFormat());
				
			}
		}
		
		log.debug(methodName + "::La marca " + marca.getNom() + " retorna el valor " + retorna);
		log.debug(methodName + "::FI");

		return retorna;
	}

	/**
	 * Retorna la marca amb el format correcte pel tipus de marca "N".
	 * @param marca Nom de la marca.
	 * @param number Valor de la marca (recuperat de la base de dades).
	 * @param format Format a aplicar al valor.
	 * @return Cadena amb el número amb format en format String.
	 * @throws DocumentGeneratorException
	 */
	private String getNumberFormat(String marca, String number, String format)
    throws Exception{
		
		try {
			// DecimalFormat uses the default locale's symbols. Where that locale uses "." for
			// decimals, "1234.5" with "#,##0.00" gives "1,234.50", and then "1.234,50".
			Double valor = new Double(number);
			NumberFormat formatter = new DecimalFormat(format);
			return aplicaFormatLocalData(formatter.format(valor));
		} catch (Exception e) {
			throw new DocumentGeneratorException("Error en el format de la marca " + marca + ".");
		}
	}
	
	/**
	 * Retorna la marca amb el format correcte pel tipus de marca "B".
	 * @param marca Nom de la marca.
	 * @param boolea Valor de la marca (recuperat de la base de dades).
	 * @param format Dos valors separats per coma: el del cas cert i el del cas fals.
	 * @return El primer valor del format si el valor és cert, el segon si és fals.
	 * @throws DocumentGeneratorException
	 */
	private String getBoolFormat(String marca, String boolea, String format)
    throws Exception{
		
		try {
			Boolean b = null;
			String formatSplit[] = format.split(",");
			if (formatSplit.length != 2)
				throw new DocumentGeneratorException("S'esperaven 2 valors separats per coma i s'ha intentat processar: " + format);
			
			// True accepts T, 1, S and Y, and false accepts F, 0 and N, all case-insensitive. With
			// format "Sí,No", true yields "Sí". Any other value, including null, throws with the
			// mark name.
			if("T".equalsIgnoreCase(boolea)
			|| "1".equalsIgnoreCase(boolea)
			|| "S".equalsIgnoreCase(boolea)
			|| "Y".equalsIgnoreCase(boolea)){
				b = Boolean.TRUE;
			} else if("F".equalsIgnoreCase(boolea)
					|| "0".equalsIgnoreCase(boolea)
					|| "N".equalsIgnoreCase(boolea)){
				b = Boolean.FALSE;
			} else {
				throw new DocumentGeneratorException("S'esperava T/F/S/Y ó 1/0/N. S'ha rebut: " + boolea);
			}
			return b.booleanValue() ? formatSplit[0] : formatSplit[1];
		} catch (Exception e) {
			throw new DocumentGeneratorException("Error en el format de la marca " + marca + ". " + e.getMessage());
		}
	}

	/**
	 * Retorna la marca amb el format correcte pel tipus de marca "D".
	 * @param marca Nom de la marca.
	 * @param data Valor de la marca (recuperat de la base de dades).
	 * @param format Format a aplicar al valor.
	 * @return Cadena amb la data en format String.
	 * @throws DocumentGeneratorException
	 */
	private String getDataFormat(String marca, Date data, String format)
    throws Exception {
		
		String fecha_formateada = "";
		try {
			SimpleDateFormat formateadorFecha = new SimpleDateFormat(format);
			fecha_formateada = formateadorFecha.format(data);
		} catch (Exception e) {
			throw new DocumentGeneratorException("Error en el format de la marca " + marca + ". El format " + format + " és incorrecte");
		}
		return fecha_formateada;
	}
	
	/**
	 * Formata la data en text (ex. "5 de març de 2010").
	 * @param marca Nom de la marca.
	 * @param pData Data a formatar.
	 * @return Data correctament formatada.
	 */
	private String getDataAmbFormatTexte(String marca, Date pData)
	throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yyyy");
		try {
			String sData = sdf.format(pData);
			String sDia = sData.substring(0, 2);
			// The day loses its leading zero, so "05" becomes "5". Month names carry their own
			// preposition, so 12/04/2010 gives "12 d'abril de 2010".
			if (Integer.parseInt(sDia) < 10) {
				sDia = sDia.substring(1);
			}
			String sMes = sData.substring(3, 5);
			String sMesLiteral = "";
			if (sMes.equals("01")) {
				sMesLiteral = "de gener";
			} else if (sMes.equals("02")) {
				sMesLiteral = "de febrer";
			} else if (sMes.equals("03")) {
				sMesLiteral = "de març";
			} else if (sMes.equals("04")) {
				sMesLiteral = "d'abril";
			} else if (sMes.equals("05")) {
				sMesLiteral = "de maig";
			} else if (sMes.equals("06")) {
				sMesLiteral = "de juny";
			} else if (sMes.equals("07")) {
				sMesLiteral = "de juliol";
			} else if (sMes.equals("08")) {
				sMesLiteral = "d'agost";
			} else if (sMes.equals("09")) {
				sMesLiteral = "de setembre";
			} else if (sMes.equals("10")) {
				sMesLiteral = "d'octubre";
			} else if (sMes.equals("11")) {
				sMesLiteral = "de novembre";
			} else if (sMes.equals("12")) {
				sMesLiteral = "de desembre";
			}
			return sDia + " " + sMesLiteral + " de " + sData.substring(6, 10);
		} catch (Exception e) {
			throw new DocumentGeneratorException("Error en el format de la marca " + marca + "." );
		}
	}

	/**
	 * Retorna la marca amb el format correcte pel tipus de marca "M" amb itemsLlista.
	 * @param marca Nom de la marca.
	 * @param valor Valor de la marca, amb els elements separats per '#'.
	 * @return Cadena del valor troçejat segons els tokens d'un StringTokenizer.
	 * @throws DocumentGeneratorException
	 */
	private String getItemsLlista(String marca, String valor)
    throws Exception {
		
		// StringTokenizer skips empty tokens, so "a##b" gives "a" and "b" joined by the paragraph
		// separator. An empty value gives "".
		StringTokenizer st = new StringTokenizer(valor, MarquesHelper.SIMBOL_MULTIPLE_LLISTA);
		String tokenSep = "\\\\par ";
		String retorna = st.hasMoreTokens()?st.nextToken():"";
		while (st.hasMoreTokens()) {
			if (st.hasMoreTokens()) {
				retorna +=  tokenSep + st.nextToken();
			} else {
				throw new DocumentGeneratorException("Error en el format de la marca: " + marca);
			}
		}
		return retorna;
	}
	
	/**
	 * Obté la posició d'inici de marca vàlida. Retorna -1 si no se'n troba cap.
	 * @param inLine Cadena de text a tractar.
	 * @param llistaMarquesNoTrobades Llista amb les possibles marques que no
	 * 	s'han trobat. 
	 * @return Posició de inici de marca.
	 */
	public int getPosMarcaIniValid(String inLine, List llistaMarquesNoTrobades) throws Exception
    {
    	
    	int posMarcaIni = -1;
    	String delimitadorMarca = MarquesHelper.SIMBOL_DELIMITADOR_MARCA;
    	// A mark is delimited by "#" on both sides, and the extracted text keeps both delimiters.
    	// Entries in the list of marks not found must therefore have the form "#NAME#".
    	int posPrimerDelimitador = inLine.indexOf(delimitadorMarca);
    	int posSegonDelimitador = -1;
    	String marca;
    	if (-1 != inLine.indexOf(delimitadorMarca, posPrimerDelimitador + 1)) // If there is an end tag
	    {
    		posSegonDelimitador = inLine.indexOf(delimitadorMarca, posPrimerDelimitador + 1) + 1; // Include the end tag
	    }
    	
    	boolean posIniTrobada = false;
		// This returns the position of the first mark not in the list. For "a #X# b #Y# c" with
		// "#X#" listed it returns 8. It returns -1 when the line has no "#".
		while (-1 != posPrimerDelimitador && !posIniTrobada) // While there is a matching tag
		{
			//comprobam si ja hem trobat la marca d'inici
			if (-1 != posSegonDelimitador) {
				marca = inLine.substring(posPrimerDelimitador, posSegonDelimitador);
				posIniTrobada = true;
				
				//recorrem la llista de les marques no trobades per veure si aquesta marca hi és
				for (int i = 0; i < llistaMarquesNoTrobades.size(); i++) {
					String marcaNoTrobada = (String)llistaMarquesNoTrobades.get(i);
					if (marca.equals(marcaNoTrobada)) {
						posIniTrobada = false;
						break;
					}
				}
				//si no hem trobat la posició de inici, la obtenim mirant si hi ha mes delimitadors
				if (!posIniTrobada) {
					// The search resumes after the closing "#" of the skipped mark, so that
					// delimiter is never taken as the opening of the next mark.
					posPrimerDelimitador = inLine.indexOf(delimitadorMarca, posSegonDelimitador);
					if (-1 != inLine.indexOf(delimitadorMarca, posPrimerDelimitador + 1)) // if there is an end tag
				    {
				    	posSegonDelimitador = inLine.indexOf(delimitadorMarca, posPrimerDelimitador + 1) + 1;
				    } else {
				    	posSegonDelimitador = -1;
				    }
					continue;
				}
				posMarcaIni = posPrimerDelimitador;
				
			} else {
				// A "#" with no closing "#" after it is still returned as a start position.
				posMarcaIni = posPrimerDelimitador;
				posIniTrobada = true;
			}
		}

	    return posMarcaIni;
    }
	
	/**
	 * Donat un número en format String, li aplica el format europeu.
	 * El format europeu és: coma (,) separant els decimals
	 *                  i punt (.) separant els milers
	 * 
	 * El número retornat sempre tindrà com a mínim dues xifres decimals.
	 * 
	 * @param numero Número a formatar
	 * @return  Número amb format europeu.
	 */
	public String aplicaFormatLocalData(String numero) {
		
		String resultat = numero;
		String numEnter;
		int posDecimal = -1;
		
		// A dot counts as the decimal point only when one or two digits follow it. Its integer
		// part's commas then become dots, so "1,234.5" gives "1.234,5". A dot followed by three
		// digits stays as a thousands separator. Strings of three characters or fewer skip this
		// step.
		if(numero.length() > 3) {
		
			posDecimal = numero.lastIndexOf(".");
			if(posDecimal != -1) {
				if(posDecimal == numero.length() - 2 ||
				   posDecimal == numero.length() - 3   ){
					numEnter = numero.substring(0,posDecimal).replaceAll(",",".");
					resultat = numEnter + "," + numero.substring(posDecimal+1);
				}
			} else {
				
				// Without a dot, a single trailing group of three digits after the last comma
				// marks that comma as a thousands separator. For example "1,234" gives "1.234",
				// which the step below turns into "1.234,00".
				posDecimal = numero.lastIndexOf(",");
				if(posDecimal != -1 &&
				   posDecimal == numero.length() -4 
						) {
					resultat = numero.replaceAll(",",".");
				}			
			}
		}
		// This padding runs for every input. It appends ",00" when there is no comma, or adds
		// zeros until two digits follow the last comma. For example "12" gives "12,00" and
		// "1.234,5" gives "1.234,50".
		posDecimal = resultat.lastIndexOf(",");
		if(posDecimal == -1){
			resultat = resultat + ",00";
		} else {	
			while(posDecimal + 3 > resultat.length()) {
				resultat = resultat + "0";
			}
		}
		return resultat;

	}
}
