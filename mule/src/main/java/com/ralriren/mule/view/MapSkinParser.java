/*
 * Reads a skin's skin.txt into named elements made of whitespace-separated string fields, then
 * fills in every element the chosen skin lacks from the default skin. Element names are lowercased
 * on reading, so lookups through getElement and hasElement must use lowercase names. Each Element
 * remembers which skin defined it, so its pathnames resolve inside that skin's folder: an element
 * overridden in a custom skin points into the custom folder, while inherited ones point into the
 * default folder.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.MuleFileNotFoundException;
import com.ralriren.mule.Properties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;
import java.util.logging.Logger;

import org.newdawn.slick.util.ResourceLoader;

public class MapSkinParser {
	private static Logger logger = Logger.getLogger("mule");

	private HashMap<String,Element> elements = new HashMap<String,Element>();
	private static final String skinPath = "skins"+File.separator;

	/**
	 * Order matters: the chosen skin is read first with redefinition allowed, then the default
	 * skin only adds elements still missing; when the default skin is chosen, it is read once.
	 */
	public MapSkinParser(String skinName) throws MuleException, MuleFileNotFoundException {
		readElements(skinName, true);
		if(!skinName.equals(Properties.mule.DEFAULT_MAP_SKINS))
			readElements(Properties.mule.DEFAULT_MAP_SKINS, false);
	}

	/**
	 * Lists the subfolder names of skins/, falling back to resources/skins/ when the first does
	 * not exist. The default skin is always included, and the list is sorted.
	 */
	public static ArrayList<String> findSkins() {
		ArrayList<String> result = new ArrayList<String>();

		File f = new File(skinPath);
		if(!f.exists()) {
			f = new File("resources"+File.separator+skinPath);
		}

		// listFiles gives null when the path is not a readable directory; that case is treated as
		// an empty folder, leaving only the default skin.
		File[] children = f.listFiles();
		if(children == null)
			children = new File[0];
		if(children.length == 0)
			logger.info("No extra skins found");
		for(int i=0; i<children.length; i++) {
			File dir = children[i];
			// Skip non directory
			if(!dir.isDirectory())
				continue;
			result.add(dir.getName());
			logger.info("Found skin \"" + dir.getName() + "\"");
		}
		if(!result.contains(Properties.mule.DEFAULT_MAP_SKINS))
			result.add(Properties.mule.DEFAULT_MAP_SKINS);
		Collections.sort(result);
		return result;
	}

	public boolean hasElement(String parserName) throws MuleException  {
		return elements.containsKey(parserName);
	}

	public Element getElement(String parserName) throws MuleException {
		Element element = elements.get(parserName);
		if (element == null)
			throw new MuleException("Missing skin element $" + parserName);
		return element;
	}

	private void readElements(String skinName, boolean allowRedefinition) throws MuleException, MuleFileNotFoundException {
		String resource = skinPath+skinName+File.separator+"skin.txt";
		InputStream in;
		try {
			in = ResourceLoader.getResourceAsStream(resource);
		} catch (RuntimeException e) {
			throw new MuleFileNotFoundException("Couldn't find skin \"" + resource + "\"");
		}
		Scanner scanner = new Scanner(new BufferedInputStream(in));
		try {
			Element currentElement = null;
			while (scanner.hasNext()) {
				String token = scanner.next();
				// A token starting with "//" discards the rest of its line; "//" inside a token
				// does not start a comment.
				if(token.startsWith("//")) {
					if(scanner.hasNextLine())
						scanner.nextLine();
					continue;
				}
				if(token.startsWith("$")) {
					String elementName = token.substring(1).toLowerCase();
					// In the first pass a repeated name replaces the earlier element with a
					// warning. In the default pass an already defined name sets currentElement to
					// null, so its fields are skipped below.
					if(elements.containsKey(elementName)) {
						if(allowRedefinition) {
							logger.warning(resource + " contains duplicate element " + elementName);
							currentElement = new Element(elementName, skinName);
							elements.put(elementName, currentElement);
						} else {
							currentElement = null;
						}
						continue;
					} else {
						currentElement = new Element(elementName, skinName);
						elements.put(elementName, currentElement);
					}
					continue;
				}
				// A field with no current element is an error in the chosen skin, but is silently
				// dropped in the default pass, which also covers fields of skipped elements.
				if(currentElement == null) {
					if(allowRedefinition)
						throw new MuleException(resource+" contains field "+token+" without element. Did you forget the $-sign?");
					else
						continue;
				}
				currentElement.addField(token);
			}
		} finally {
			scanner.close();
		}
	}

	public static class Element {
		private final String name;
		private final String skinName;
		private ArrayList<String> fields;

		public Element(String name, String skinName) {
			this.name = name;
			this.skinName = skinName;
			fields = new ArrayList<String>();
		}

		public void addField(String string) {
			fields.add(string);
		}

		public String getPathname(int i) throws MuleException {
			try {
				// The path is built as skins/ + defining skin + separator + field, for example
				// "skins/foo/tiles.png" for skin "foo".
				return skinPath+skinName+ File.separator +fields.get(i);
			} catch(IndexOutOfBoundsException e) {
				throw new MuleException("Map skin element "+name+" is missing field "+i);
			}
		}

		public int getInt(int i) throws MuleException {
			try {
				return Integer.parseInt(fields.get(i));
			} catch(IndexOutOfBoundsException e) {
				throw new MuleException("Map skin element "+name+" is missing field "+i);
			} catch(NumberFormatException e) {
				throw new MuleException("Map skin element "+name+" has no integer in field "+i);
			}
		}

		/**
		 * Writes the fields to standard error, each preceded by a space, with no trailing newline.
		 */
		public void print() {
			for (String s : fields)
				System.err.print(" "+s);
		}

		public int numFields() {
			return fields.size();
		}
	}
}
