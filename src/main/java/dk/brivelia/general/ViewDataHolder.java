package dk.brivelia.general;

/**
 * Base of the list row holders kept in a row's tag. Besides the views of its subclass it carries
 * what a click on the row needs: the row id, the view type (21 photo list, 22 location,
 * 23 registration) and two extra values whose meaning depends on the type.
 */
public class ViewDataHolder {
	private int id;
	private int type;
	private int data0;
	private int data1;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getData0() {
		return data0;
	}

	public void setData0(int data0) {
		this.data0 = data0;
	}

	public int getData1() {
		return data1;
	}

	public void setData1(int data1) {
		this.data1 = data1;
	}
}
