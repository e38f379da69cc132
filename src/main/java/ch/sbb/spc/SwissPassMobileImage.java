package ch.sbb.spc;

import com.google.gson.annotations.SerializedName;

/**
 * Customer photo of the security element: its id and the Base64 JPEG data. SwissPassMobileStore
 * keeps the data in a file of its own and only the id in the stored element.
 */
class SwissPassMobileImage {

    @SerializedName("photoId")
    private String photoId;

    @SerializedName("photoData")
    private String photoData;

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getPhotoData() {
        return photoData;
    }

    public void setPhotoData(String photoData) {
        this.photoData = photoData;
    }
}
