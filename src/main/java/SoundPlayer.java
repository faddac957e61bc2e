import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI sounds through the Mobile Media API. Each slot holds one
 * file, a priority (a sound does not cut off a higher one that still plays) and a
 * loop count (0 loops until cancelled).
 */
public class SoundPlayer {
	public Canvas owner;
	String[] names;
	int[] priorities;
	int[] loops;
	Player[] players;
	boolean[] halted;
	int next;
	boolean enabled;

	public void load(String[] files, int[] unused, int[] priority, int[] loopCount) {
		names = files;
		priorities = priority;
		loops = loopCount;
		players = new Player[files.length];
		halted = new boolean[files.length];
		next = 0;
	}

	/** Makes the next slot's player; returns how many are still to make. */
	public int poll() {
		while (next < names.length && names[next] == null) {
			next++;
		}
		if (next < names.length) {
			make(next++);
		}
		int left = 0;
		for (int i = next; i < names.length; i++) {
			if (names[i] != null) {
				left++;
			}
		}
		return left;
	}

	void make(int id) {
		players[id] = null;
		try {
			Player p = Manager.createPlayer(getClass().getResourceAsStream(names[id]), "audio/midi");
			p.realize();
			p.prefetch();
			p.setLoopCount(loops[id] == 0 ? -1 : loops[id]);
			players[id] = p;
		} catch (Exception e) {
		}
	}

	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
		for (int i = 0; i < players.length; i++) {
			cancel(i);
		}
	}

	boolean isPlaying(int id) {
		return players[id] != null && players[id].getState() == Player.STARTED;
	}

	public void play(int id) {
		play(id, false);
	}

	public void play(int id, boolean restart) {
		if (!enabled || players[id] == null) {
			return;
		}
		for (int i = 0; i < players.length; i++) {
			if (i != id && isPlaying(i) && priorities[i] > priorities[id]) {
				return;
			}
		}
		for (int i = 0; i < players.length; i++) {
			if (i != id) {
				cancel(i);
			}
		}
		if (isPlaying(id) && !restart) {
			return;
		}
		cancel(id);
		// A player that reached its end is closed by the host; it is made again.
		if (players[id].getState() == Player.CLOSED) {
			make(id);
		}
		try {
			players[id].setMediaTime(0);
			players[id].start();
		} catch (Exception e) {
		}
	}

	public void cancel(int id) {
		halted[id] = false;
		if (isPlaying(id)) {
			try {
				players[id].stop();
			} catch (Exception e) {
			}
		}
	}

	/** Halts what plays, for resume to start again. */
	public void stop() {
		for (int i = 0; i < players.length; i++) {
			boolean playing = isPlaying(i);
			cancel(i);
			halted[i] = playing;
		}
	}

	public void resume() {
		for (int i = 0; i < players.length; i++) {
			if (halted[i] && enabled) {
				try {
					players[i].start();
				} catch (Exception e) {
				}
			}
			halted[i] = false;
		}
	}

	/** Back to the title: the game's sounds stop and slot 0 plays. */
	public void playTitle() {
		for (int i = 0; i < players.length; i++) {
			cancel(i);
		}
		play(0, true);
	}
}
