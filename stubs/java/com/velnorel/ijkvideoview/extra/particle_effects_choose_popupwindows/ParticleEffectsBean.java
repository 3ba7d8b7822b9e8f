// Stand-in for com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsBean
// of the maker's video player library (not available): one particle effect, its name, plist file
// name and texture drawable.
package com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows;

public class ParticleEffectsBean {

    private final String name;
    private final String plistFile;
    private final int textureResourceID;

    public ParticleEffectsBean(String name, String plistFile, int textureResourceID) {
        this.name = name;
        this.plistFile = plistFile;
        this.textureResourceID = textureResourceID;
    }

    public String getName() {
        return name;
    }

    public String getPlistFile() {
        return plistFile;
    }

    public int getTextureResourceID() {
        return textureResourceID;
    }
}
