/*
 * Exercises the document service and its BO against the example Spring context, which is loaded
 * once for the class and closed after it. Helpers send the same code to all three queries,
 * round-trip the template through cp1252, and build bare marks for calling obtenirMarca directly.
 * Tests check the filled output of value, list, table and image marks, parameter-list validation,
 * marks left untouched, mark-level errors, and several BO helpers.
 */
package cat.gencat.document.generacioDocuments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cat.gencat.document.excepcions.DocumentGeneratorException;
import cat.gencat.document.model.LlistaFilaParametre;
import cat.gencat.document.model.LlistaImatge;
import cat.gencat.document.model.Marca;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Proves del servei amb el context de l'exemple: servei, BO, Hibernate i HSQLDB reals.
 */
public class DocumentGeneratorTest {

	private static ClassPathXmlApplicationContext context;
	private static DocumentGeneratorService servei;
	private static DocumentGeneratorBOImpl bo;

	@BeforeClass
	public static void carregaContext() {
		context = new ClassPathXmlApplicationContext("cat/gencat/document/exemple/context.xml");
		servei = (DocumentGeneratorService)context.getBean("documentGeneratorService");
		bo = (DocumentGeneratorBOImpl)context.getBean("documentGeneratorBO");
	}

	@AfterClass
	public static void tancaContext() {
		context.close();
	}

	/**
	 * Code "1" and "2" select data; the tests expect code "3" to give no data and code "9" to give
	 * zero records.
	 */
	private static LlistaFilaParametre parametres(String codi) {
		LlistaFilaParametre llista = new LlistaFilaParametre();
		llista.add("persona", "codi", codi);
		llista.add("conceptes", "codi", codi);
		llista.add("linies", "codi", codi);
		return llista;
	}

	private static String omplir(String plantilla, LlistaFilaParametre parametres, LlistaImatge imatges) throws Exception {
		// The template is encoded and the result decoded as cp1252, so accented output such as
		// "Sí" compares as text.
		return new String(servei.getDocument(plantilla.getBytes("cp1252"), parametres, imatges), "cp1252");
	}

	private static Marca marca(String tipus, String valor, String format) {
		Marca marca = new Marca();
		marca.setNom("PROVA");
		marca.setTipus(tipus);
		marca.setValor(valor);
		marca.setFormat(format);
		return marca;
	}

	@Test
	public void marquesDeValorUnic() throws Exception {
		// The expected output shows the template's "\r\n" becoming "\n" and a trailing "\n" added
		// after the closing brace.
		String plantilla = "{\\b\r\n#NOM#|#SALARI#|#DATA_ALTA#|#DATA_CURTA#|#ACTIU#}";
		assertEquals("{\\b\nAnna Puig|1.234,50|12 d'abril de 2010|12/04/2010|Sí}\n", omplir(plantilla, parametres("1"), null));
		assertEquals("{\\b\nJoan Vives|98.765,25|5 de novembre de 2009|05/11/2009|No}\n", omplir(plantilla, parametres("2"), null));
		// For code "3" every mark, whatever its format, is expected to become <<SENSE DADES>>.
		assertEquals("{\\b\n<<SENSE DADES>>|<<SENSE DADES>>|<<SENSE DADES>>|<<SENSE DADES>>|<<SENSE DADES>>}\n", omplir(plantilla, parametres("3"), null));
	}

	@Test
	public void marcaDeLlista() throws Exception {
		// The list mark joins its rows with "\par ".
		assertEquals("{Sou base\\par Complement}\n", omplir("{#CONCEPTES#}", parametres("1"), null));
	}

	@Test
	public void marcaDeTaula() throws Exception {
		String cella = "\\clbrdrt\\brdrth \\clbrdrl\\brdrth \\clbrdrb\\brdrth \\clbrdrr\\brdrth";
		String fila = "\\trowd \\trqc \\trgaph108 \\trrh0 \\trleft0" + cella + "\\cellx7000 " + cella + "\\cellx10000 ";
		// Each expected row repeats the same two bordered cells ending at twips 7000 and 10000.
		// The header row is bold and centred, and the import column is right-aligned with local
		// number format.
		String esperat = "{ \\par"
			+ fila + "\\pard\\intbl \\pard\\intbl\\qc \\b Concepte \\b0\\cell\\pard\\intbl \\pard\\intbl\\qc \\b Import \\b0\\cell\\pard \\intbl \\row"
			+ fila + "\\pard\\intbl Sou base\\cell\\pard\\intbl \\pard\\intbl\\qr 1.000,00\\cell\\pard \\intbl \\row"
			+ fila + "\\pard\\intbl Complement\\cell\\pard\\intbl \\pard\\intbl\\qr 234,50\\cell\\pard \\intbl \\row\\pard}\n";
		assertEquals(esperat, omplir("{#LINIES#}", parametres("1"), null));
	}

	@Test
	public void marcaDImatge() throws Exception {
		LlistaImatge imatges = new LlistaImatge();
		imatges.add("LOGO", new byte[] {(byte)0x89, 0x0a});
		// The image bytes are expected as lowercase hex pairs separated by spaces after \pngblip.
		assertEquals("{{\\pict \\picscalex100\\picscaley100 \\piccropl0\\piccropr0\\piccropt0\\piccropb0\\picw7938\\pich2011\\picwgoal7350\\pichgoal3750 \\pngblip 89 0a \n}\\par\\par}\n",
			omplir("{#LOGO#}", null, imatges));
	}

	@Test
	public void llistaDeQuerys() throws Exception {
		assertEquals(new HashSet(Arrays.asList(new String[] {"persona", "conceptes", "linies"})), servei.getLlistaQuerys().keySet());
	}

	@Test
	public void llistaDeParametresIncorrecta() throws Exception {
		// Each of these three lists must be rejected: the same query and parameter given twice, an
		// empty parameter name added last, or an empty query name.
		LlistaFilaParametre dosValors = parametres("1");
		dosValors.add("persona", "codi", "2");
		LlistaFilaParametre nomBuitAlFinal = parametres("1");
		nomBuitAlFinal.add("persona", "", "1");
		LlistaFilaParametre queryBuida = new LlistaFilaParametre();
		queryBuida.add("", "codi", "1");
		LlistaFilaParametre[] llistes = {dosValors, nomBuitAlFinal, queryBuida};
		for (int i = 0; i < llistes.length; i++) {
			try {
				omplir("{#NOM#}", llistes[i], null);
				fail("llista " + i);
			} catch (DocumentGeneratorException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("getDocument::comprovarLlistaFilaParametre::"));
			}
		}
	}

	@Test
	public void marcaSenseParametreOImatgeEsDeixa() throws Exception {
		LlistaFilaParametre nomesPersona = new LlistaFilaParametre();
		nomesPersona.add("persona", "codi", "1");
		// CONCEPTES has no parameters and LOGO is missing from the empty image list, so both stay
		// as written, while NOM and ACTIU are filled.
		assertEquals("{#CONCEPTES# i #LOGO#: Anna Puig, Sí}\n", omplir("{#CONCEPTES# i #LOGO#: #NOM#, #ACTIU#}", nomesPersona, new LlistaImatge()));
	}

	@Test
	public void marcaTalladaOAmbCodisRtf() throws Exception {
		// A mark name broken by a line break or by an RTF group is still expected to be recognised
		// and replaced.
		assertEquals("{Anna Puig\\par 1.234,50}\n", omplir("{#NO\r\nM#\\par #SAL{\\b ARI}#}", parametres("1"), null));
	}

	@Test
	public void marquesMalConstruides() throws Exception {
		// Each mark pairs by index with a code in codis and an expected message fragment in
		// errors.
		Marca[] marques = {
			marca("T", "persona", null),
			marca("T", "persona,9", null),
			marca("T", "persona,*", null),
			marca("T", "conceptes,0", null),
			marca("T", "conceptes,0", null),
			marca("Ta", "linies,*", "2;1,50;50"),
			marca("Ta", "linies,*", "1;1,60;50")};
		String[] codis = {"1", "1", "1", "1", "9", "1", "1"};
		String[] errors = {"no està ben construït", "fora de rang", "4 columnes", "2 registres", "0 registres", "format", "0-100%"};
		for (int i = 0; i < marques.length; i++) {
			try {
				bo.obtenirMarca(marques[i], parametres(codis[i]), null);
				fail(errors[i]);
			} catch (DocumentGeneratorException e) {
				assertTrue(e.getMessage(), e.getMessage().indexOf(errors[i]) != -1);
			}
		}
	}

	@Test
	public void aplicaFormatLocalData() {
		// Input with "," grouping and "." decimal becomes "." grouping, "," decimal and two
		// decimals, so "1,234.5" gives "1.234,50". A lone "12.345" is expected as "12.345,00".
		assertEquals("1.234,50", bo.aplicaFormatLocalData("1,234.5"));
		assertEquals("1.234,00", bo.aplicaFormatLocalData("1,234"));
		assertEquals("12.345,00", bo.aplicaFormatLocalData("12.345"));
		assertEquals("12,00", bo.aplicaFormatLocalData("12"));
	}

	@Test
	public void getPosMarcaIniValid() throws Exception {
		// The method returns the index of the first mark start whose mark is not in the list. Here
		// "#X#" is skipped, so the search finds "#Y#" at 8; it returns -1 when no mark remains.
		assertEquals(8, bo.getPosMarcaIniValid("a #X# b #Y# c", new ArrayList(Arrays.asList(new String[] {"#X#"}))));
		assertEquals(2, bo.getPosMarcaIniValid("a #X# b", new ArrayList()));
		assertEquals(-1, bo.getPosMarcaIniValid("a #X# b", new ArrayList(Arrays.asList(new String[] {"#X#"}))));
		assertEquals(-1, bo.getPosMarcaIniValid("sense marques", new ArrayList()));
	}

	@Test
	public void ordenarLlistaMarques() throws Exception {
		Marca ab = marca("T", "q,0", null);
		ab.setNom("AB");
		Marca xab = marca("T", "q,0", null);
		xab.setNom("XAB");
		Marca abc = marca("T", "q,0", null);
		abc.setNom("ABC");
		List ordenada = bo.ordenarLlistaMarques(new ArrayList(Arrays.asList(new Marca[] {ab, xab, abc})));
		// From input AB, XAB, ABC the expected order is XAB, AB, ABC.
		assertEquals(Arrays.asList(new Marca[] {xab, ab, abc}), ordenada);
	}
}
