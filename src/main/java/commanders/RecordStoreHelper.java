/*
 * Wraps one MIDP record store opened by name, passing each read, write, add, delete and emptiness
 * check straight to it; other calls need the constructor to have succeeded.
 */
package commanders;

import javax.microedition.rms.RecordStore;

class RecordStoreHelper
{

	private RecordStore store=null;
	byte [] buffer=null;

	RecordStoreHelper(String storeName, boolean createIfNecessary) throws Exception{
		 store = RecordStore.openRecordStore(storeName,createIfNecessary);
	}

	public void setRecord(int recordNum, byte []data) throws Exception {
		 // Overwrites an existing record with the whole array; record ids start at 1.
		 store.setRecord(recordNum,data,0,data.length);
	}

	public byte []getRecord(int recordNum) throws Exception {
		return( store.getRecord(recordNum));
	}

	boolean isEmpty() throws Exception {
		if (store.getNumRecords()==0) { return(true); }
		return(false);
	}

	public void close() throws Exception {
		store.closeRecordStore();
	}

	public void addRecord(byte [] record) throws Exception {

		store.addRecord(record, 0,
			record.length);

	}

	public void deleteRecord(int record) throws Exception {
		store.deleteRecord(record);
	}


}
