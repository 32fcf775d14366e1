// Stand-in for the Vodafone handset API's SoundTrack, which no registry serves.
// KeyInput only declares a field of this type, so it has no members.
package com.vodafone.v10.sound;

public class SoundTrack {
}
