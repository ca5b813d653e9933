/*
 * Holds parallel lists of storage volumes, names and labels for a choice list. Labels are shown as
 * entries and their positions "0", "1", ... serve as values, so parseIndex maps a stored value
 * back to a position.
 */
package com.belrobex.dixim.android.dms;

import com.belrobex.dixim.android.util.StorageLocation;

import java.util.ArrayList;

public class VolumeChoices {
	private ArrayList<StorageLocation> volumes;
	private ArrayList<String> names;
	private ArrayList<String> labels;

	public VolumeChoices(ArrayList<StorageLocation> volumes, ArrayList<String> names, ArrayList<String> labels) {

		this.volumes = volumes;
		this.names = names;
		this.labels = labels;
	}

	public ArrayList<String> getNames() {
		return this.names;
	}

	public ArrayList<StorageLocation> getVolumes() {
		return this.volumes;
	}

	public boolean isVolumeMounted(int index) {
		if (this.volumes.size() == 0) {
			return false;
		}

		// An index outside the list gives false instead of throwing.
		if (index < 0 || this.volumes.size() <= index) {
			return false;
		}

		return this.volumes.get(index).isUsable();
	}

	public int findMountedIndex() {

		for (int index = 0; index < volumes.size(); index++) {
			if (volumes.get(index).isUsable()) {
				return index;
			}
		}

		// -1 when no volume is usable, for example when every volume is unmounted.
		return -1;
	}

	public CharSequence[] getLabels() {
		String[] items = new String[this.labels.size()];
		return this.labels.toArray(items);
	}

	public CharSequence[] getValues() {
		// The value count follows labels, not volumes or names.
		String[] values = new String[this.labels.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.toString(i);
		}
		return values;
	}

	public int parseIndex(String strIndex) {
		try {
			int index = Integer.parseInt(strIndex);
			// With three names, "2" gives 2, while "5" and "abc" both give 0.
			return this.names.size() > index ? index : 0;
		} catch(NumberFormatException e) {
			return 0;
		}
	}
}
