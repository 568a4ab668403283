/*
 * Fills an RTF template from the command line and writes the result to a file. Arguments after the
 * template and output paths become either query parameters or named images. The
 * document-generation service comes from the example Spring context, and its getDocument turns the
 * template bytes, parameters and images into the output bytes. The program then prints the output
 * path and the query names the service reports for the template's marks.
 */
package cat.gencat.document.exemple;

import cat.gencat.document.generacioDocuments.DocumentGeneratorService;
import cat.gencat.document.model.LlistaFilaParametre;
import cat.gencat.document.model.LlistaImatge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Exemple de l'aplicació que fa servir el servei: carrega el context de Spring, omple la plantilla i
 * escriu el document.
 * Arguments: plantilla sortida [query,parametre,valor ...] [NOM=fitxer ...]
 */
public class Exemple {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Ús: Exemple plantilla sortida [query,parametre,valor ...] [NOM=fitxer ...]");
			System.exit(1);
		}
		LlistaFilaParametre parametres = new LlistaFilaParametre();
		LlistaImatge imatges = new LlistaImatge();
		for (int i = 2; i < args.length; i++) {
			// The split limit of 3 keeps any further commas inside the value, so "q,p,a,b" becomes
			// q, p and "a,b". An argument with fewer than three comma parts is read as NOM=fitxer
			// instead.
			String[] parametre = args[i].split(",", 3);
			if (parametre.length == 3) {
				parametres.add(parametre[0], parametre[1], parametre[2]);
			} else {
				String[] imatge = args[i].split("=", 2);
				// The image name is the part before the first "=", and the file's whole content is
				// loaded into memory.
				imatges.add(imatge[0], Files.readAllBytes(new File(imatge[1]).toPath()));
			}
		}

		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("cat/gencat/document/exemple/context.xml");
		try {
			DocumentGeneratorService servei = (DocumentGeneratorService)context.getBean("documentGeneratorService");
			byte[] document = servei.getDocument(Files.readAllBytes(new File(args[0]).toPath()), parametres, imatges);
			FileOutputStream sortida = new FileOutputStream(args[1]);
			sortida.write(document);
			sortida.close();
			System.out.println("Document escrit a " + args[1]);
			System.out.println("Querys de les marques: " + servei.getLlistaQuerys().keySet());
		} finally {
			// Closing in finally shuts the context down even when reading, generation or writing
			// throws.
			context.close();
		}
	}
}
