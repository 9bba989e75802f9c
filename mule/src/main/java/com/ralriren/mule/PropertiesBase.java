/*
 * Saves a subclass's public fields to a plain text file and loads them back by reflection, one
 * line per field: the field name, then its values separated by spaces. writeToFile writes a
 * VERSION line, then every public field that is neither final nor transient. readFromFile can
 * check that VERSION line first, then parses each line by the type of the named field. Arrays keep
 * their current length and are filled in place, and a bad line is logged and skipped without
 * stopping the rest.
 */
package com.ralriren.mule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default properties are all set while creating a subclass
 * This includes transient constants for the build configuration and
 * variables which can also be set according to a properties file.
 */
public abstract class PropertiesBase {
	
	private static Logger logger = Logger.getLogger(Properties.gameShortName);
	/**
	 * When true, an empty file is ignored. A first line containing the VERSION tag whose next word
	 * differs from Properties.version also makes the whole file ignored. A first line without the
	 * tag is read like any other line.
	 */
	private final boolean ignoreOldVersions;
	private final String VERSION_TAG = "VERSION";
	
	public PropertiesBase(boolean ignoreOldVersions) {
		this.ignoreOldVersions = ignoreOldVersions;
	}
	
	/**
	 * Reads the content of a file line by line and sets the public field
	 * named by the first word of each line to the values following it.
	 * Unknown fields and invalid values are logged and skipped.
	 * String fields get the rest of the line.
	 * @param fileName the file to read from
	 * @throws FileNotFoundException
	 */
	protected void readFromFile(String fileName) throws FileNotFoundException {
		logger.info("Reading " + getClass().getSimpleName() + " from file " + fileName);
		final File file = new File(fileName);
		if (ignoreOldVersions) {
			final BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line = reader.readLine();
				if (line == null) {
					logger.info("Ignoring properties file without version " + fileName);
					return;
				} else if (line.contains(VERSION_TAG)) {
					reader.close();
					final Scanner scanner = new Scanner(line);
					scanner.next(); //Skip VERSION_TAG.
					final String version = scanner.next();
					if (!Properties.version.equals(version)) {
						logger.info("Ignoring outdated properties file " + fileName + " version " + version);
						return;
					}
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.toString(), e);
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.toString(), e);
				}
			}
		}
		// The file is opened again from the start, so the version line is read a second time and
		// dropped by the VERSION_TAG check below.
		final BufferedReader reader = new BufferedReader(new FileReader(file));
		String line;
		do {
			line = null;
			try {
				line = reader.readLine();
			} catch (IOException e) {
				logger.severe(e.toString());
			} finally {
				// End of file and a read error both close the reader and return here, so an
				// IOException ends reading rather than skipping one line; the loop condition never
				// ends the loop itself.
				if (line == null) {
					try {
						reader.close();
					} catch (IOException e) {
						logger.log(Level.SEVERE, e.toString(), e);
					}
					return;
				}
			}
			final Scanner scanner = new Scanner(line);
			final String fieldName = scanner.hasNext() ? scanner.next() : null;
			//Skip blank lines and the VERSION line.
			if (fieldName != null && VERSION_TAG.equals(fieldName) == false) {
				// A name with no value after it is skipped without a log, so the written line
				// "username " for an empty string leaves that field at its default.
				if (scanner.hasNext()) {
					try {
						// getField finds only public fields, inherited ones included; setting a
						// final field throws IllegalAccessException, which is logged below.
						final Field field = getClass().getField(fieldName);
						final Class<?> type = field.getType();
						if (type == int.class) {
							// Number parse failures are NumberFormatException, a subclass of
							// IllegalArgumentException, so they land in that catch;
							// Boolean.parseBoolean never fails and gives false for anything but
							// "true" in any letter case.
							field.set(this, Integer.parseInt(scanner.next()));
						} else if (type == long.class) {
							field.set(this, Long.parseLong(scanner.next()));
						} else if (type == boolean.class) {
							field.set(this, Boolean.parseBoolean(scanner.next()));
						} else if (type == float.class) {
							field.set(this, Float.parseFloat(scanner.next()));
						} else if (type == double.class) {
							field.set(this, Double.parseDouble(scanner.next()));
						} else if (type == short.class) {
							field.set(this, Short.parseShort(scanner.next()));
						} else if (type == byte.class) {
							field.set(this, Byte.parseByte(scanner.next()));
						} else if (type == String.class) {
							// The rest of the line is rejoined with single spaces, so "a   b" is
							// stored as "a b".
							String nextString = scanner.next();
							while (scanner.hasNext()) {
								nextString = nextString + " " + scanner.next();
							}
							field.set(this, nextString);
						} else if (type == int[].class) {
							// The array's current length fixes how many values are needed, and all
							// of them are parsed into a copy before any is stored, so a short,
							// long or bad line leaves the array unchanged. For example,
							// foodRequirements has 14 entries and needs exactly 14 integers; a
							// length 0 array cannot change, since any value gives "Too many
							// values".
							final int[] previous = (int[]) field.get(this);
							final int[] next = new int[previous.length];
							for (int i = 0; i < previous.length; i++) {
								next[i] = Integer.parseInt(scanner.next());
							}
							if (scanner.hasNext()) {
								throw new IllegalArgumentException("Too many values");
							}
							for (int i = 0; i < previous.length; i++) {
								previous[i] = next[i];
							}
						} else if (type == float[].class) {
							final float[] previous = (float[]) field.get(this);
							final float[] next = new float[previous.length];
							for (int i = 0; i < previous.length; i++) {
								next[i] = Float.parseFloat(scanner.next());
							}
							if (scanner.hasNext()) {
								throw new IllegalArgumentException("Too many values");
							}
							for (int i = 0; i < previous.length; i++) {
								previous[i] = next[i];
							}
						} else if (type == String[].class) {
							final String[] previous = (String[]) field.get(this);
							final String[] next = new String[previous.length];
							for (int i = 0; i < previous.length; i++) {
								next[i] = scanner.next();
							}
							if (scanner.hasNext()) {
								throw new IllegalArgumentException("Too many values");
							}
							for (int i = 0; i < previous.length; i++) {
								previous[i] = next[i];
							}
						} else {
							logger.severe("Unknown type for field " + fieldName);
						}
					} catch (SecurityException e) {
						logger.severe("Security exception for property " + fieldName + " (" + e.getMessage() + ")");
					} catch (NoSuchFieldException e) {
						logger.warning("No such property: " + fieldName + " (" + e.getMessage() + ")");
					} catch (IllegalArgumentException e) {
						logger.severe("Illegal argument: " + fieldName + " (" + e.getMessage() + ")");
					} catch (IllegalAccessException e) {
						logger.severe("Illegal access: " + fieldName + " (" + e.getMessage() + ")");
					} catch (NoSuchElementException e) {
						logger.severe("Value missing for: " + fieldName + " (" + e.getMessage() + ")");
					}
				}
			}
		} while (line != null);
	}

	protected void writeToFile(String fileName) throws IOException, IllegalArgumentException, IllegalAccessException {
		logger.info("Writing " + getClass().getSimpleName() + " to file " + fileName);
		final File file = new File(fileName);
		final FileWriter fileWriter = new FileWriter(file);
		final PrintWriter printWriter = new PrintWriter(fileWriter);
		try {
			// The VERSION line comes first so readFromFile can check it when version checking is
			// on.
			printWriter.println(VERSION_TAG + " " + Properties.version);
			// getFields also returns public static and inherited fields, in no fixed order;
			// reading does not depend on the order of the lines.
			for (Field field : getClass().getFields()) {
				if (Modifier.isFinal(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
					continue;
				} else if (field.getType() == int[].class) {
					printWriter.print(field.getName());
					final int[] values = (int[]) field.get(this);
					for (int i = 0; i < values.length; i++) {
						printWriter.print(" " + values[i]);
					}
					printWriter.println();
				} else if (field.getType() == float[].class) {
					printWriter.print(field.getName());
					final float[] values = (float[]) field.get(this);
					for (int i = 0; i < values.length; i++) {
						printWriter.print(" " + values[i]);
					}
					printWriter.println();
				} else if (field.getType() == String[].class) {
					printWriter.print(field.getName());
					final String[] values = (String[]) field.get(this);
					for (int i = 0; i < values.length; i++) {
						printWriter.print(" " + values[i]);
					}
					printWriter.println();
				} else {
					printWriter.println(field.getName() + " " + field.get(this).toString());
				}
			}
			printWriter.flush();
		} finally {
			// PrintWriter does not throw IOException on write, so only opening the file raises one
			// here; closing in finally releases the file even when a field read fails.
			printWriter.close();
		}
	}
}
