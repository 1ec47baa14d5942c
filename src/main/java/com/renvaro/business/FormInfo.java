/*
 * Holds data about a form (id, name, category, versions, access flags and backing file) and moves
 * it between processes and text. writeToParcel and the Parcel constructor form one pair that must
 * stay in step. toJson and fromJson, with toJsonList and fromJsonList, form another pair. Neither
 * pair carries the description. setId and the no-argument constructor never leave the id null and
 * fall back to UuidHelper.EMPTY.
 */
package com.renvaro.business;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvaro.android.app.AndroidContext;
import com.renvaro.common.UuidHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormInfo implements Parcelable, Serializable {

	/**
	 * New instances have the empty id and show the creation date by default; file stays null until
	 * setFile is called.
	 */
	public FormInfo() {
		this.id = UuidHelper.EMPTY;
		this.showCreationDate = true;
	}
	
	private File file;

	private UUID id;

	private String name;

	private String description;

	private String filenameVersion;
	
	private int numericVersion;

	private String category;

	private boolean allowUnscheduled;

	private boolean showCreationDate;

	private boolean canAccess;

	private boolean hasFormula;

	public UUID getId() {
		return id;
	}

	public void setId(UUID value) {
		this.id = value == null ? UuidHelper.EMPTY : value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = value;
	}

	public void setNumericVersion(int value) {
		this.numericVersion = value;
	}

	public void setFilenameVersion(String value) {
		this.filenameVersion = value;
	}

	public String getFilenameVersion() {
		return this.filenameVersion;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String value) {
		this.category = value;
	}

	public void setAllowUnscheduled(boolean value) {
		this.allowUnscheduled = value;
	}

	public void setShowCreationDate(boolean value) {
		this.showCreationDate = value;
	}

	public boolean getCanAccess() {
		return this.canAccess;
	}

	public void setCanAccess(boolean canAccess) {
		this.canAccess = canAccess;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in the Parcel constructor exactly. file
		// must be set first, since its toString is called.
		dest.writeString(this.id.toString());
		dest.writeString(this.name);
		dest.writeString(this.category);

		// The four flags travel as one array in this order: canAccess, allowUnscheduled,
		// hasFormula, showCreationDate.
		dest.writeBooleanArray(new boolean[] { this.canAccess, this.allowUnscheduled, this.hasFormula, this.showCreationDate });
		dest.writeInt(this.numericVersion);
		dest.writeString(this.filenameVersion);
		dest.writeString(this.file.toString());
	}

	/**
	 * Android uses CREATOR to rebuild instances from a Parcel and to size typed arrays of them.
	 */
	public static final Parcelable.Creator<FormInfo> CREATOR = new Parcelable.Creator<FormInfo>() {
		@Override
		public FormInfo createFromParcel(Parcel source) {
			return new FormInfo(source);
		}

		@Override
		public FormInfo[] newArray(int size) {
			return new FormInfo[size];
		}
	};

	public FormInfo(Parcel input) {
		this.id = UUID.fromString(input.readString());
		this.name = input.readString();
		this.category = input.readString();
		// The array length and index order mirror the array written in writeToParcel.
		boolean[] flags = new boolean[4];
		input.readBooleanArray(flags);
		this.canAccess = flags[0];
		this.allowUnscheduled = flags[1];
		this.hasFormula = flags[2];
		this.showCreationDate = flags[3];
		this.numericVersion = input.readInt();
		this.filenameVersion = input.readString();
		this.file = new File(input.readString());
	}
	
	/**
	 * Fields go into an org.json object, which the shared ObjectMapper from AndroidContext turns
	 * into the returned string. The file path is stored under the key filename.
	 */
	public String toJson() throws JSONException, JsonProcessingException {
		JSONObject json = new JSONObject();
		
		ObjectMapper mapper = AndroidContext.getObjectMapper();
		
		json.put("id", this.id);
		json.put("name", this.name);
		json.put("category", this.category);
		json.put("canAccess", this.canAccess);
		json.put("allowUnscheduled", this.allowUnscheduled);
		json.put("hasFormula", this.hasFormula);
		json.put("numericVersion", this.numericVersion);
		json.put("filenameVersion", this.filenameVersion);
		json.put("showCreationDate", this.showCreationDate);
		json.put("filename", this.file.toString());
		
		return mapper.writeValueAsString(json);
	}
	
	/**
	 * Each element is the string returned by toJson, so the array holds JSON text rather than
	 * nested objects. This matches the getString reads in fromJsonList.
	 */
	public static String toJsonList(List<FormInfo> values) throws JSONException, JsonProcessingException {
		ObjectMapper mapper = AndroidContext.getObjectMapper();
		JSONArray json = new JSONArray();
		for (FormInfo info : values) {
			json.put(info.toJson());
		}

		return mapper.writeValueAsString(json);
	}

	/**
	 * Every key that toJson writes must be present, because the org.json getters throw
	 * JSONException for a missing key. description is left unset.
	 */
	public static FormInfo fromJson(String json) throws IOException, JSONException {
		FormInfo formInfo = new FormInfo();
		JSONObject result = AndroidContext.getObjectMapper().readValue(json, JSONObject.class);
		
		formInfo.id = UUID.fromString(result.getString("id"));
		formInfo.name = result.getString("name");
		formInfo.category = result.getString("category");
		formInfo.canAccess = result.getBoolean("canAccess");
		formInfo.allowUnscheduled = result.getBoolean("allowUnscheduled");
		formInfo.hasFormula = result.getBoolean("hasFormula");
		formInfo.numericVersion = result.getInt("numericVersion");
		formInfo.filenameVersion = result.getString("filenameVersion");
		formInfo.file = new File(result.getString("filename"));
		formInfo.showCreationDate = result.getBoolean("showCreationDate");
		return formInfo;
	}

	public static List<FormInfo> fromJsonList(String values) throws IOException, JSONException {
		JSONArray result = AndroidContext.getObjectMapper().readValue(values, JSONArray.class);
		// The list is presized to the array length, and its order follows the array.
		List<FormInfo> formInfos = new ArrayList<FormInfo>(result.length());

		for (int i = 0; i < result.length(); i++) {
			formInfos.add(FormInfo.fromJson(result.getString(i)));
		}
		return formInfos;
	}


	public void setFile(File value) {
		this.file = value;
	}
	
	public File getFile() {
		return this.file;
	}

}
