/*
 * Holds the active effects: update advances each one and removes it through the iterator once it
 * reports finished, and draw renders the rest in the order they were added. The constructor also
 * initializes LandPingEffect.
 */
package com.ralriren.mule.view;

import java.util.Iterator;
import java.util.LinkedList;

import org.newdawn.slick.SlickException;

public class EffectPainter {

	private LinkedList<Effect> effects;
	
	public EffectPainter() throws SlickException {
		effects = new LinkedList<Effect>();
		LandPingEffect.initialize();
	}
	
	public void add(Effect effect) {
		effects.add(effect);
	}
	
	public void update() {
		Iterator<Effect> itr = effects.iterator();
		while(itr.hasNext()) {
			Effect effect = itr.next();
			effect.update();
			if (effect.isFinished()) {
				itr.remove();
			}
		}
	}
	
	public void draw() {
		for(Effect effect : effects) {
			effect.draw();
		}
	}
}
