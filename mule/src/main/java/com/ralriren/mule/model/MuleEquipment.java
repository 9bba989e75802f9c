/*
 * Displays the equipment a mule carries as a separate actor that mirrors that mule. The
 * constructor picks big and small sprites by resource and color, with auto-update turned off on
 * both. Each update() call then copies the mule's position, direction, idle state and sprite
 * frame. The class also exposes the resource, a price taken from that resource's equipment cost,
 * and a lab item that can be replaced.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.view.ActorSprite;

public class MuleEquipment extends Actor {
    
    private static final long serialVersionUID = 1738432623700556908L;
    
    private final Resource resource;
    private LabItem labItem;
    private final Mule mule;
    
    public MuleEquipment(Mule mule, int colorIndex, Resource resource) {
        this(mule, colorIndex, resource, LabItem.NONE);
    }

    public MuleEquipment(Mule mule, int colorIndex, Resource resource, LabItem labItem) {
        this.resource = resource;
        this.labItem = labItem;
        this.mule = mule;

        // A null resource falls back to the smithore sprite name, but the resource field itself
        // stays null.
        String name = "smithore";
        if (resource != null) {
            switch (resource) {
            case Food: name = "food"; break;
            case Energy: name = "energy"; break;
            case Crystite: name = "crystite"; break;
            case Smithore: name = "smithore"; break;
            }
        }
        setBigSprite(ActorSprite.createMuleEquipment(name, colorIndex, true));
        setSmallSprite(ActorSprite.createMuleEquipment(name, colorIndex, false));

        getBigSprite().setAutoUpdate(false);
        getSmallSprite().setAutoUpdate(false);
    }

    public void update() {
        //copy mule properties
        position.set(mule.getPosition());
        setDirection(mule.getDirection());
        
        if (mule.isIdle()) {
            getSprite().setIdle(true);
        } else {
            getSprite().setIdle(false);
        }
        getSprite().setFrame(mule.getSprite().getFrame());
    }
    
    @Override
    public boolean isInShop() {
        return mule.isInShop();
    }
    
    public Resource getResource() {
        return resource;
    }
    
    public LabItem getLabItem() {
        return labItem;
    }
    
    public void setLabItem(LabItem labItem) {
        this.labItem = labItem;
    }
    
    public int getPrice() {
        return resource.equipmentCost;
    }
}
