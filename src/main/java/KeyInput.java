/*
 * Turns raw key codes into game actions. press looks the code up in mappedKeys; the key at
 * position i triggers the action list keyActions[i], sets those keyState entries and queues the
 * first action in a five-slot ring buffer. isPressed answers held-state queries while poll hands
 * out queued presses in order. mappedKeys must be assigned before press or release is called.
 */
import javax.microedition.lcdui.Canvas;

import com.vodafone.v10.sound.SoundTrack;

public final class KeyInput {
	
	private static SoundTrack[] tracks = null;
	
    public static int volume = 127;

    public static boolean anyKeyDown;

    /**
     * These 19 codes follow the same order as the 19 rows of keyActions.
     */
    public static int[] keyCodes = new int[19];
    public static int[] mappedKeys;

    /**
     * Actions run from 0 to 13, which fits the 14 slots of keyState.
     */
    private final static int[][] keyActions = {
    	{ 0 },
    	{ 1 },
    	{ 2 },
    	{ 3 },
    	{ 4 },
    	{ 5 },
    	{ 6 },
    	{ 7 },
    	{ 8 },
    	{ 9 },
    	{ 2 },
    	{ 8 },
    	{ 4 },
    	{ 6 },
    	{ 12 },
    	{ 13 },
    	{ 10 },
    	{ 11 },
    	{ 5 },
    };

    public static boolean[] keyState;
    private static int queueHead;
    private static int queueTail;
    private static int[] eventQueue;
    
    static {
		keyCodes[ 0] = Canvas.KEY_NUM0;
		keyCodes[ 1] = Canvas.KEY_NUM1;
		keyCodes[ 2] = Canvas.KEY_NUM2;
		keyCodes[ 3] = Canvas.KEY_NUM3;
		keyCodes[ 4] = Canvas.KEY_NUM4;
		keyCodes[ 5] = Canvas.KEY_NUM5;
		keyCodes[ 6] = Canvas.KEY_NUM6;
		keyCodes[ 7] = Canvas.KEY_NUM7;
		keyCodes[ 8] = Canvas.KEY_NUM8;
		keyCodes[ 9] = Canvas.KEY_NUM9;
		keyCodes[10] = -10;
		keyCodes[11] = -11;
		keyCodes[12] = -13;
		keyCodes[13] = -12;
		keyCodes[14] = -6;
		keyCodes[15] = -7;
		keyCodes[16] = Canvas.KEY_STAR;
		keyCodes[17] = Canvas.KEY_POUND;
		keyCodes[18] = -5;
		
		keyState = new boolean[14];
		queueHead = 0;
		queueTail = 0;
		eventQueue = new int[5];
    }

    /**
     * A linear scan that returns the first match, or null for an unmapped key.
     */
    private static int[] findActions( int keyCode ) {
		int i = 0;
		while ( i < mappedKeys.length ) {
			if ( keyCode == mappedKeys[i] ) {
				return keyActions[i];
			}
		    i++;
		}
		return null;
	}

    
	// handles a key press
	public static void press( int keyCode ) {
		int[] actions = findActions( keyCode );
		if ( actions != null ) {
		    for (int i = 0; i < actions.length; i++) {
		    	int action = actions[i];
		        keyState[action] = true;
		    }
		    // Only the first action of a key is queued; the rest only set held state.
		    enqueue( actions[0] );
		}
	    anyKeyDown = true;
	}

	
	private static void enqueue( int i ) {

		eventQueue[queueTail++] = i;

		if ( queueTail >= 5 ) queueTail = 0;
		// When the tail reaches the head, the oldest event is dropped, so at most four wait; five
		// presses without a poll leave the last four.
		if ( queueTail == queueHead ) {
			queueHead++;
			if ( queueHead >= 5 ) {
				queueHead = 0;
			}
		}
	}

	
	// handles a key release
	public static void release( int keyCode ) {
		// Cleared on any release, even while another key is still held.
		anyKeyDown = false;
		int[] actions = findActions( keyCode );
		if ( actions == null ) return;
		for( int j = 0; j < actions.length; j++ ) {
			int action = actions[j];
		    if (keyState[action]) keyState[action] = false;
		}
	}

	
	// checks if an action key is pressed 
	public static boolean isPressed( int index ) {
		return keyState[index];
	}

	
	// returns the next queued action, or -66 when there is none
	public static int poll() {
		if( mappedKeys == null ) return -66;
		if ( queueHead == queueTail ) return -66;
		int ch = eventQueue[queueHead++];
		if ( queueHead >= 5 ) queueHead = 0;
		return ch;
	}

	public static void releaseAll() {
		for( int i = keyState.length ; --i >= 0 ; ) keyState[i] = false;
		anyKeyDown = false;
	}

	
	/**
	 * Discards pending events but keeps the held-key state.
	 */
	public static void markQueueRead() {
		queueTail = queueHead;
	}

	
	public static void reset() {
	    queueTail = queueHead;
	    releaseAll();
	}
	
}
