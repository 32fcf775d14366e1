import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds one MIDI player per sound id. Only sounds listed in recentSlots stay prefetched.
 */
public class SoundManager {
	
	public static Player[] players;
	private static VolumeControl[] volumeControls;
	private static int slotCount;
	public static int[] recentSlots;//queue of recently prepared sounds
	public static int nextSlot;//queue index of next sound to overwrite
	public static int currentSlot = -1;//current sound being played
	public static int requestedSlot;
	public static int loopCount;
	private static byte[] priorities;

	// initializes the media players with sounds
	public static void loadSounds( DataInputStream dis ) {

		try {
			clearRecent();
			currentSlot = -1;
			int numSounds = dis.readInt();
			// With a single slot, preparing a new sound always deallocates the previous one.
			slotCount = 1;
			recentSlots = new int[slotCount];

			// at most 999 players are created
			if( numSounds > 999 ) {
				players = new Player[999];
				volumeControls = new VolumeControl[999];
			} else {
				players = new Player[numSounds];
				volumeControls = new VolumeControl[numSounds];
			}
			for( int i = 0 ; i < numSounds ; i++ ) {
				byte[] soundBytes = new byte[dis.readInt()];
				dis.readFully( soundBytes );
				ByteArrayInputStream bais = new ByteArrayInputStream( soundBytes );
				if( i < 999 ) {
					players[i] = Manager.createPlayer( bais, "audio/midi" );
					players[i].realize();
					volumeControls[i] = (VolumeControl) players[i].
					getControl( "VolumeControl" );
					volumeControls[i].setLevel( 100 );
				}
				bais.close();
			}
		} catch (Exception ex) {
		}
	}

	
	public static void setPriorities( byte[] data ) {
		priorities = data;
	}


	// plays a sound, preparing it on a new thread if it is not in the recent slots
	public static void play( final int id, final int loops ) {

		// check if current sound is playing
		if( currentSlot >= 0 && players[currentSlot].getState() == Player.STARTED ) {
			// check if the new sound can interrupt the current
			if( priorities[currentSlot] > priorities[id] ) return;
			else stopCurrent();
		}

		try {

			requestedSlot = id;
			loopCount = loops;

			boolean recent = false;
			for( int i = slotCount ; --i >= 0 ; ) {
				if( requestedSlot == recentSlots[i] ) {
					recent = true;
					break;
				}
			}

			// if not in recently played queue
			if( !recent ) {

				// Prefetching can be slow, so it runs on its own thread. The class lock keeps two
				// preloads from overlapping.
				new Thread() {
					public void run() {
						synchronized( SoundManager.class ) {
							try {
								preload( id, nextSlot );
								// MMAPI rejects setLoopCount on a started player.
								if( players[id].getState() != Player.STARTED ) {
									players[id].setLoopCount( loops );
								}
								players[id].start();
								currentSlot = id;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}.start();
			} else {
				if( players[requestedSlot].getState() != Player.STARTED ) {
					players[requestedSlot].setLoopCount( loopCount );
				}
				players[requestedSlot].start();
				currentSlot = requestedSlot;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	// prefetches a sound, freeing the player held in the given recent slot
	public static void preload( int id, int nextSlot ) {
		try {

			// get sound index at queue location, if not empty deallocate it
			int nextId = recentSlots[nextSlot];
			if( nextId >= 0 ) {
				// Stopping first also rewinds the player and clears currentSlot.
				if( nextId == currentSlot ) stopCurrent();
				players[nextId].deallocate();
			}
			players[id].prefetch();
			// Writes at the shared nextSlot, not at the parameter, which only chooses the player
			// to free.
			recentSlots[SoundManager.nextSlot++] = id;
			if( SoundManager.nextSlot >= slotCount ) SoundManager.nextSlot = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	// stops currently playing sound
	public static void stopCurrent() {
		if( !(currentSlot < 0 || currentSlot >= players.length) ) {
			if( players[currentSlot].getState() == Player.STARTED ) {
				try {
					players[currentSlot].stop();
					// Rewinds so the next start plays from the beginning.
					players[currentSlot].setMediaTime( 0 );
					currentSlot = -1;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}


	// sets all recently played sound slots to -1
	public static void clearRecent() {
		// -1 marks an empty slot. On the first load slotCount is still 0, so nothing is touched.
		for( int i = slotCount ; --i >= 0 ; ) recentSlots[i] = -1;
		nextSlot = 0;
	}
	

}
