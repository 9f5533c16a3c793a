/*
 * Plain holder for a menu cell's caption, image resource and id; unset values stay an empty
 * caption and -1 for the image and the id.
 */
package elrato.pocket;

/**
 * One cell of the custom menu: a caption, an image resource and the id that the listener
 * receives.
 */
public class CustomMenuItem {
	private String mCaption = "";
	private int mImageResourceId = -1;
	private int mId = -1;

	public void setCaption(String caption) {
		mCaption = caption;
	}

	public String getCaption() {
		return mCaption;
	}

	public void setImageResourceId(int imageResourceId) {
		mImageResourceId = imageResourceId;
	}

	public int getImageResourceId() {
		return mImageResourceId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
}
