/*
 * Loads sprite sheets once into static fields and hands them out by size, colour index, race or
 * equipment name. The sheets cover mules, assay bots, race avatars and resource packages.
 * initialize must run before any getter; until then the sheet fields are null and the colour maps
 * are empty. Avatar and package images are recoloured with each palette in
 * ViewProperties.avatarColors through PaletteImage.createImage, which yields one AvatarSheets and
 * one EquipmentSheets per colour index and size. Mule and assay bot sheets are not recoloured and
 * are shared by every colour.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.model.Race;
import com.ralriren.mule.model.Resource;

import java.util.HashMap;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;

class SpriteLoader {
	
	private static SpriteSheet muleSheetSmall;
	private static SpriteSheet muleSheetBig;
	private static SpriteSheet assayBotSheetSmall;
	private static SpriteSheet assayBotSheetBig;
	/**
	 * These maps are keyed by colour index, from 0 to avatarColors.length - 1, and are filled by
	 * initialize.
	 */
	private static HashMap<Integer, AvatarSheets> avatarSheetsBig = new HashMap<Integer, AvatarSheets>();
	private static HashMap<Integer, AvatarSheets> avatarSheetsSmall = new HashMap<Integer, AvatarSheets>();
	private static HashMap<Integer, EquipmentSheets> equipmentSheetsBig = new HashMap<Integer, EquipmentSheets>(); 
	private static HashMap<Integer, EquipmentSheets> equipmentSheetsSmall = new HashMap<Integer, EquipmentSheets>(); 
	
	public static void initialize() throws SlickException, MuleException {
		// Mule
		muleSheetSmall = new SpriteSheet("images/followers/sprite-mule-small.png", 32, 40, Color.magenta);
		muleSheetBig = new SpriteSheet("images/followers/sprite-mule.png", 64, 80, Color.magenta);
		
		// Assay bot
		assayBotSheetSmall = new SpriteSheet("images/followers/assaybot-small.png", 18, 20, Color.magenta);
		assayBotSheetBig = new SpriteSheet("images/followers/assaybot.png", 35, 41, Color.magenta);
		
		// Avatars
		HashMap<String, PaletteImage> bigAvatarImages = new HashMap<String, PaletteImage>();
		HashMap<String, PaletteImage> smallAvatarImages = new HashMap<String, PaletteImage>();
		// Each race's base image is loaded only once here and then recoloured for every palette
		// below, so the files are not read again for each colour.
		for (int i = 0; i < Race.races.length; i++) {
			String normal = "images/races/"+Race.races[i].getIdentifier()+".png";
			String small = "images/races/"+Race.races[i].getIdentifier()+"-small.png";
			bigAvatarImages.put(Race.races[i].getIdentifier(), new PaletteImage(normal));
			smallAvatarImages.put(Race.races[i].getIdentifier(), new PaletteImage(small));
		}
		
		// District equipment
		HashMap<Resource, PaletteImage> bigPackageImages = new HashMap<Resource, PaletteImage>();
		HashMap<Resource, PaletteImage> smallPackageImages = new HashMap<Resource, PaletteImage>();
		for (Resource res : Resource.values()) {
			// File names use the Resource ordinal, so reordering the Resource enum changes which
			// file each resource loads.
			bigPackageImages.put(res, new PaletteImage("images/followers/sprite-packet-"+res.ordinal()+".png"));
			smallPackageImages.put(res, new PaletteImage("images/followers/sprite-packet-"+res.ordinal()+"-small.png"));
		}
		
		// Create sub-images
		for (int color = 0; color < ViewProperties.get().avatarColors.length; color++) {
			// Create small and big avatars for all races
			avatarSheetsBig.put(color, new AvatarSheets(bigAvatarImages, color, true));
			avatarSheetsSmall.put(color, new AvatarSheets(smallAvatarImages, color, false));
			// Create small and big district equipment with player-specific color
			equipmentSheetsBig.put(color, new EquipmentSheets(bigPackageImages, color, true));
			equipmentSheetsSmall.put(color, new EquipmentSheets(smallPackageImages, color, false));
		}	
	}
	
	public static SpriteSheet getAvatarSpriteSheet(String race, int color, boolean big) {
		if (big) {
			// A colour index with no entry makes get return null and this line throw a
			// NullPointerException. A race identifier with no entry returns null.
			return avatarSheetsBig.get(color).raceSheet.get(race);
		} else {
			return avatarSheetsSmall.get(color).raceSheet.get(race);
		}
	}
	
	public static SpriteSheet getMuleSpriteSheet(String equipment, int color, boolean big) {
		// The names must match exactly. "mule" ignores the colour, and any name other than the
		// five listed returns null.
		if (equipment.equals("mule")) {
			return big ? muleSheetBig : muleSheetSmall; 
		} else if (equipment.equals("food")) {
			return big ? equipmentSheetsBig.get(color).food : equipmentSheetsSmall.get(color).food; 
		} else if (equipment.equals("energy")) {
			return big ? equipmentSheetsBig.get(color).energy : equipmentSheetsSmall.get(color).energy;
		} else if (equipment.equals("crystite")) {
			return big ? equipmentSheetsBig.get(color).crystite : equipmentSheetsSmall.get(color).crystite;
		} else if (equipment.equals("smithore")) {
			return big ? equipmentSheetsBig.get(color).smithore : equipmentSheetsSmall.get(color).smithore;
		}
		return null;
	}
	
	public static SpriteSheet getAssayBotSpriteSheet(boolean big) {
		return big ? assayBotSheetBig : assayBotSheetSmall;
	}

	/**
	 * Maps each race identifier to that race's avatar sheet, recoloured with one palette at one
	 * size. Frames are 32x48 when big and 16x24 when small.
	 */
	private static class AvatarSheets {
		public HashMap<String, SpriteSheet> raceSheet = new HashMap<String, SpriteSheet>();

		public AvatarSheets(HashMap<String, PaletteImage> images, int color, boolean big) throws SlickException, MuleException {
			for (int i = 0; i < Race.races.length; i++) {
				Color[] avatarColors = ViewProperties.get().avatarColors[color];
				int width = big ? 32 : 16;
				int height = big ? 48 : 24;

				// Throws a NullPointerException if the image map lacks a race from Race.races;
				// initialize fills the map from that same array.
				Image image = images.get(Race.races[i].getIdentifier()).createImage(avatarColors);
				SpriteSheet sheet = new SpriteSheet(image, width, height);
				raceSheet.put(Race.races[i].getIdentifier(), sheet);
			}
		}
	}
	
	
	/**
	 * Holds the four recoloured package sheets for one colour index and size. Big frames are 64x80
	 * and small frames 32x40, the same frame sizes as the big and small mule sheets.
	 */
	private static class EquipmentSheets {
		public SpriteSheet food;
		public SpriteSheet energy;
		public SpriteSheet crystite;
		public SpriteSheet smithore;
		
		public EquipmentSheets(HashMap<Resource, PaletteImage> images, int color, boolean big) throws SlickException, MuleException {
			// This uses the same palette as the avatars, so a player's packages match that
			// player's avatar colours.
			Color[] packageColors = ViewProperties.get().avatarColors[color];
			if (big) {
				food = new SpriteSheet(images.get(Resource.Food).createImage(packageColors), 64, 80);
				energy = new SpriteSheet(images.get(Resource.Energy).createImage(packageColors), 64, 80);
				smithore = new SpriteSheet(images.get(Resource.Smithore).createImage(packageColors), 64, 80);
				crystite = new SpriteSheet(images.get(Resource.Crystite).createImage(packageColors), 64, 80);
			} else {
				food = new SpriteSheet(images.get(Resource.Food).createImage(packageColors), 32, 40);
				energy = new SpriteSheet(images.get(Resource.Energy).createImage(packageColors), 32, 40);
				smithore = new SpriteSheet(images.get(Resource.Smithore).createImage(packageColors), 32, 40);
				crystite = new SpriteSheet(images.get(Resource.Crystite).createImage(packageColors), 32, 40);
			}
		}
	}
}
