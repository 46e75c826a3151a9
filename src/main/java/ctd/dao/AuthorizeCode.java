/*
 * Holds the create, read, update and remove permission flags for one grant, set from a
 * four-character code or all at once.
 */
package ctd.dao;

class AuthorizeCode{
	public boolean CAN_CREATE;

	public boolean CAN_UPDATE;

	public boolean CAN_READ;

	public boolean CAN_REMOVE;

	/*	
	    0001 read
	    0010 create
	    0100 update
	    1000 remove 
	    0111 read,create,update
	    */
	public void parse(String acValue){
		// Characters are read from right to left as read, create, update and remove, so "0111"
		// grants read, create and update. A string shorter than four characters throws.
		CAN_READ=(acValue.charAt(3)=='1');
		CAN_CREATE=(acValue.charAt(2)=='1');
		CAN_UPDATE=(acValue.charAt(1)=='1');
		CAN_REMOVE=(acValue.charAt(0)=='1');
	}
	
	public void authorizeAll(){
		CAN_REMOVE=true;
		CAN_READ=true;
		CAN_UPDATE=true;
		CAN_CREATE=true;
	}
	
	public void authorizeNoting(){
		CAN_REMOVE=false;
		CAN_READ=false;
		CAN_UPDATE=false;
		CAN_CREATE=false;
	}
}
