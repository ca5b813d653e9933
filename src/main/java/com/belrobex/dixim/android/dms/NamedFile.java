/*
 * Pairs an optional display name with a File and can be passed through a Parcel. writeToParcel and
 * the private Parcel constructor must keep the same field order, name then file. getDisplayName
 * prefers the name and falls back to the file's own name when the name is null or empty.
 */
package com.belrobex.dixim.android.dms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class NamedFile implements Parcelable {
	private String name;
	private File file;

	@Override // implements Parcelable
	public int describeContents() {
		return 0;
	}

	@Override // implements Parcelable
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(name);
		// File is Serializable, so writeValue stores it in serialized form; readValue needs a
		// class loader to rebuild it.
		out.writeValue(file);
	}

	public static final Parcelable.Creator<NamedFile> CREATOR = new Parcelable.Creator<NamedFile>() {
		@Override
		public NamedFile createFromParcel(Parcel source) {
			return new NamedFile(source);
		}

		@Override
		public NamedFile[] newArray(int size) {
			return new NamedFile[size];
		}
	};

	private NamedFile(Parcel parcel) {
		name = parcel.readString();
		file = (File) parcel.readValue(File.class.getClassLoader());
	}

	public NamedFile(String name, String path) {
		this.name = name;
		// The path is not checked; the file need not exist.
		this.file = new File(path);
	}

	public String getDisplayName() {
		if (null != name && false == name.equals("")) {
			return name;
		}
		return this.file.getName();
	}

	public File getFile() {
		return this.file;
	}
}
