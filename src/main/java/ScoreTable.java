import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Two descending top-five tables, stored with the sound setting in the first record of one record
 * store.
 */
public final class ScoreTable {
	// number of scores per table
	public int size;

	// scores for type 0
	public int[] scores;

	// scores for the other type
	public int[] bestTimes;

	// record store name
	private String recordStoreName;

	public ScoreTable() {
		this.size = 5;

		this.scores = new int[size];
		this.bestTimes = new int[size];

		this.recordStoreName = "zhaochaaaaa";


		for (int i = 0; i < size; i++) {
			this.scores[i] = 0;
			this.bestTimes[i] = 0;
		}

		// Loading after zero-filling leaves empty tables when the store is missing or unreadable.
		load();
	}

	/**
	 * Type 0 goes to scores, any other type to bestTimes. An entry must be strictly greater to
	 * place, so ties rank below existing ones. Returns rank 0–4, or -1 if not placed; the table is
	 * saved either way.
	 */
	public final int insert(int type, int userScore) {
		if (type == 0) {
			for (int i = 0; i < size; i++) {
				if (userScore > scores[i]) {
					// score queue
					for (int j = size - 1; j > i; j--) {
						scores[j] = scores[j - 1];
					}

					scores[i] = userScore;

					save();
					return i;
				}
			}

			// persist game score to record store
			save();
		} else {
			for (int i = 0; i < size; i++) {
				if (userScore > bestTimes[i]) {
					// score queue
					for (int j = size - 1; j > i; j--) {
						bestTimes[j] = bestTimes[j - 1];
					}

					bestTimes[i] = userScore;

					save();
					return i;
				}
			}

			// persist game score to record store
			save();
		}

		return -1;
	}

	/**
	 * Record layout: settings[0], five scores, then five bestTimes, each a 4-byte int, so 44 bytes
	 * with size 5.
	 */
	private void save() {
		// create output stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(baos);

		// write sound setting
		try {
			dataOutputStream.writeInt(GameSettings.settings[0]);
		} catch (Exception e) {
			System.out.println("save error " + e.getMessage());

		}

		// write score
		for (int i = 0; i < size; i++) {
			try {
				dataOutputStream.writeInt(scores[i]);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}

		for (int i = 0; i < size; i++) {
			try {
				dataOutputStream.writeInt(bestTimes[i]);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}

		// create record store and save
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					recordStoreName, true);

			// if record is null
			if (recordStore.getNumRecords() < 1) {
				recordStore.addRecord(baos.toByteArray(), 0, baos.size());
			} else {
				// overwrite the first record
				recordStore.setRecord(1, baos.toByteArray(), 0, baos.size());
			}

			recordStore.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	private void load() {
		int recLength = -1;
		byte[] recData = null;

		// read record store first
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);

			// if record is not null
			if (rs.getNumRecords() >= 1) {
				// create array
				recLength = rs.getRecordSize(1);
				recData = new byte[recLength];

				// get record data
				rs.getRecord(1, recData, 0);
			}

			rs.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

		// parse if record correct
		if (recLength > 0) {
			ByteArrayInputStream bais = new ByteArrayInputStream(recData);
			DataInputStream dataInputStream = new DataInputStream(bais);

			// get sound settings
			try {
				GameSettings.settings[0] = dataInputStream.readInt();
			} catch (Exception e) {
				System.out.println("read error" + e.getMessage());
			}


			// get score
			for (int i = 0; i < size; i++) {
				try {
					scores[i] = dataInputStream.readInt();
				} catch (Exception ex) {
					scores[i] = 0;
					System.out.println(ex.getMessage());
				}
			}

			for (int i = 0; i < size; i++) {
				try {
					bestTimes[i] = dataInputStream.readInt();
				} catch (Exception ex) {
					bestTimes[i] = 0;
					System.out.println(ex.getMessage());
				}
			}
		}
	}

}
