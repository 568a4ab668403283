/*
 * Maps image names to their raw bytes, kept in a HashMap.
 */
package cat.gencat.document.model;

import java.util.HashMap;

public class LlistaImatge {


	private HashMap mapaImatges=new HashMap();
	
	public HashMap getMapaImatges() {
		return mapaImatges;
	}

	/**
	 * Adding a name already present replaces its earlier image.
	 */
	public void add(String nomImatge, byte[] imatge) {
		mapaImatges.put(nomImatge, imatge);
	}
		
	/**
	 * Counts distinct names, not add calls.
	 */
	public int size() {
		return mapaImatges.size();
	}
	
}
