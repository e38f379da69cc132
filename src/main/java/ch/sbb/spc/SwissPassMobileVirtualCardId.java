/*
 * Gson-mapped holder for one virtual card id, serialized under the key virtualCardId; the empty
 * constructor lets Gson build instances.
 */
package ch.sbb.spc;

import com.google.gson.annotations.SerializedName;

final class SwissPassMobileVirtualCardId {

	@SerializedName("virtualCardId")
	private String virtualCardId;

	public SwissPassMobileVirtualCardId() {
	}

	public SwissPassMobileVirtualCardId(String id) {
		virtualCardId = id;
	}

	public String getId() {
		return virtualCardId;
	}

	public void setId(String id) {
		this.virtualCardId = id;
	}
}
