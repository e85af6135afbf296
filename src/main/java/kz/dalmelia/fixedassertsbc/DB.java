/*
 * Keeps the inventory app's local SQLite data: an asset register, departments, employees, per-room
 * scan packs with their scanned lines, and document lines, each reached through a named dataset.
 * Departments, employees and assets are loaded from the server and matched by code. Scan lines and
 * document lines point at an asset by its _id, and saving one of them or accepting a pack writes
 * the inventory fields back into that asset's row. Results, GroupReport and SyncDocLines only
 * query tables that the other datasets create and upgrade. The constructor stores the single
 * instance that every static getter reads, so DB must be built before any getter is called.
 */
package kz.dalmelia.fixedassertsbc;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.databaseutils.db.SQLDataSet;

/**
 * Database subclass that declares the schema, queries and sync field mappings for each table as
 * inner DataSet classes. It also serves as a static registry so other code can reach the datasets
 * without holding a reference.
 */
public class DB	extends	Database implements Database.IDeviceRegistration{

    /**
     * Database name passed to the base constructor together with DATABASE_VERSION.
     */
    private static final String DATABASE_NAME = "fixed_asserts_bc";
    /**
     * The updateSQL switches in the datasets are keyed on the schema version that brings the change:
     * onUpgrade runs each version after the old one up to this one. Raise this
     * together with any new case, and keep createSQL in step for fresh installs.
     */
    private static final int DATABASE_VERSION = 16;

    /**
     * Set by the constructor and never cleared. It stays null until a DB is built, and a second
     * construction replaces the first.
     */
    private static DB instance = null;
	/**
	 * Returns null if no DB has been constructed yet.
	 */
	static DB getInstance(){
		return instance;
	}

    /**
     * True for assets whose add_state is negative. addFa writes -1, and the schema default is 0,
     * so a row that never had add_state set returns false.
     */
    static boolean faIsNotLinked(Record r){
        return r.getInt("add_state") < 0;
    }

    /**
     * Stores this object in the static field before returning, so the static getters work as soon
     * as construction ends.
     */
    DB(Context context){
		super(context, DATABASE_NAME, DATABASE_VERSION);
        instance = this;
	}

    /**
     * The string keys registered here are the ones the static getters and acceptPack look up.
     * Renaming a key without also changing those lookups breaks the cast or the lookup.
     */
    @Override
    protected void createDatasets(){
        addDataSet("departs", new Departs(this));
        addDataSet("emps", new Emps(this));
        addDataSet("fa", new FixedAssers(this));
        addDataSet("scanpacks", new ScanPacks(this));
        addDataSet("scanlines", new ScanLines(this));
        addDataSet("results", new Results(this));
        addDataSet("groups", new GroupReport(this));
        addDataSet("doclines",new DocLines(this));
        addDataSet("syncdoclines",new SyncDocLines(this));
    }

    /**
     * Passes the option straight to the base class without changing it.
     */
    @Override
    public String getDeviceData(DeviceData Option){
        return super.getDeviceData(Option);
    }

    /**
     * Every static getter reads the static instance, so calling one before DB is constructed
     * throws a NullPointerException. The cast assumes the key was registered with the matching
     * class in createDatasets.
     */
    public static FixedAssers getFa(){
        return (FixedAssers) (instance.getDataset("fa"));
    }

    public static Emps getEmps(){
        return (Emps) (instance.getDataset("emps"));
    }

    public static Departs getDeparts(){
        return (Departs) (instance.getDataset("departs"));
    }

    public static DocLines getDoclines(){
        return (DocLines) (instance.getDataset("doclines"));
    }

    public static ScanLines getScanlines(){
        return (ScanLines) (instance.getDataset("scanlines"));
    }

    public static ScanPacks getScanpacks(){
        return (ScanPacks) (instance.getDataset("scanpacks"));
    }

    public static Results getResults(){
        return (Results) (instance.getDataset("results"));
    }

    public static GroupReport getGroupReport(){
        return (GroupReport) (instance.getDataset("groups"));
    }

    /**
     * Asset register stored in FIXED_ASSERTS. It queries each asset with the names of its balance
     * and inventory department and employee, and lets the device add assets it could not find.
     */
    public class FixedAssers extends DataSet{
		FixedAssers(Database database) {
			super(database);
		}

        /**
         * Looks up a scan by either the printed code or the RFID code, binding the same value to
         * both placeholders. The f. alias comes from selectSQL, and the first matching row is the
         * one returned.
         */
        public Record findByBarcode(String barcode){
            return findRecord("f.code = ? or f.rfidcode = ?", new String[]{barcode, barcode});
        }

        /**
         * Has no where clause, so it resets the inventory amount, department and employee on every
         * asset row. After this, Results shows no rows because inv_amount is 0.
         */
        public void clearResult(){
            getDataBase().execSQLCommited("UPDATE " + getTableName() + " SET inv_amount = 0, inv_depart = NULL, inv_emp = NULL");
        }

        /**
         * Adds an asset that came from a scan on the device. With fake set, erp_id, name and invno
         * get the literal text "not found"; otherwise all three repeat the barcode. For example,
         * addFa("123", false) stores code, erp_id, name and invno as "123". Returns the row id
         * from insert.
         */
        public long addFa(String barcode, boolean fake){
            ContentValues cv = new ContentValues();
            cv.put("code", barcode);

            if (fake){
                cv.put("erp_id", "not found");
                cv.put("name", "not found");
                cv.put("invno", "not found");
            }
            else {
                cv.put("erp_id", barcode);
                cv.put("name", barcode);
                cv.put("invno", barcode);
            }
            // A negative add_state makes faIsNotLinked true for this row.
            cv.put("add_state", -1);
            long id = insert(cv);

            // addFa and changeFa call refresh after writing, but setRFIDCode does not.
            refresh();
            return id;
        }

        public void changeFa(long id, String name, String invno){
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("invno", invno);
            update(cv, "_id = ?", new String[]{String.valueOf(id)});

            refresh();
        }

        /**
         * Writes only rfidcode for the given _id, so findByBarcode can later match this asset by
         * its RFID value. linkFa calls this after pointing a scan line at the asset.
         */
        public void setRFIDCode(long id, String rfid){
            ContentValues cv = new ContentValues();
            cv.put("rfidcode", rfid);
            update(cv, "_id = ?", new String[]{String.valueOf(id)});
        }

		/**
		 * Creates the full current table for fresh installs, with inv_amount and add_state
		 * defaulting to 0. The index covers only code, the key used when loading from the server.
		 */
		@Override
		protected String[] createSQL() {
			return new String[]{
                    "create table if not exists " + getTableName()
                    + " (_id integer primary key autoincrement," +
                    "erp_id text," +
                    "code text," +
                    "rfidcode text," +
                    "invno text," +
                    "name text," +
                    "comment text," +
                    "bd_depart text," +
                    "bd_emp text," +
                    "inv_depart text," +
                    "inv_emp text," +
                    "inv_amount integer default 0," +
                    "add_state integer default 0," +
                    "amount integer," +
                    "fa_group text," +
                    "room text," +
                    "edit_date_time integer," +
                    "descr text)",
                    "create index if not exists idx_fa_code on " + getTableName() + " (code)"
            };
		}

		@Override
		protected String[] updateSQL(int oldVersion) {
			// Each case returns the column that version added. createSQL already
			// contains all of them for new installs.
			switch (oldVersion) {
			case 2:
				return new String[]{"alter table " + getTableName() + " add column erp_id text"};
            case 9:
                return new String[]{"alter table " + getTableName() + " add column room text"};
            case 10:
				return new String[]{"alter table " + getTableName() + " add column inv_amount integer default 0"};
            case 13:
                return new String[]{"alter table " + getTableName() + " add column add_state integer default 0"};
            case 14:
                return new String[]{"alter table " + getTableName() + " add column rfidcode text"};
            case 16:
                return new String[]{"alter table " + getTableName() + " add column descr text"};
            default:
				return new String[]{};
			}
		}

		/**
		 * Joins DEPARTS and EMPLOYEE twice each: d and e resolve the balance department and
		 * employee, and dd and ee resolve the inventory ones. Each id column is kept under an _id
		 * alias next to the joined name. Without an order clause the query returns at most 200
		 * rows.
		 */
		@Override
		protected String selectSQL() {
			return "select f._id as _id, f.erp_id as erp_id, f.code as code, f.invno as invno" +
                    ", f.name as name, f.comment as comment, f.amount as amount, f.fa_group as fa_group" +
					", f.bd_depart as bd_depart_id, d.name as bd_depart" +
					", f.bd_emp as bd_emp_id, e.name as bd_emp" +
					", f.inv_depart as inv_depart_id, dd.name as depart" +
					", f.inv_emp as inv_emp_id, ee.name as emp" +
					", f.edit_date_time as edit_date" +
                    ", f.inv_amount as inv_amount" +
                    ", f.add_state as add_state" +
                    ", f.rfidcode as rfidcode" +
                    ", f.descr" +
					" from " +
					getTableName() + " as f " +
					"left outer join DEPARTS as d on d._id = f.bd_depart " +
					"left outer join EMPLOYEE as e on e._id = f.bd_emp " +
					"left outer join DEPARTS as dd on dd._id = f.inv_depart " +
					"left outer join EMPLOYEE as ee on ee._id = f.inv_emp " +
                    " %WHERE %ORDER limit 200";
		}

		/**
		 * Names the 21 select aliases in the same order as selectSQL, so adding a column means
		 * adding it in both places at the same position.
		 */
		@Override
		protected HashMap<String, Integer> initFields() {
			return stringToMap("_id,"
                    + " erp_id,"
                    + " code,"
                    + " invno,"
                    + " name,"
                    + " comment,"
                    + " amount,"
                    + " fa_group,"
					+ " bd_depart_id,"
                    + " bd_depart,"
					+ " bd_emp_id,"
                    + " bd_emp,"
					+ " inv_depart_id,"
                    + " depart,"
					+ " inv_emp_id,"
                    + " emp,"
					+ " edit_date,"
                    + " inv_amount,"
                    + " add_state,"
                    + " rfidcode,"
                    + " descr");
		}

		/**
		 * Incoming rows bring department and employee codes and a bd_amount value, which are
		 * mapped onto bd_depart, bd_emp and amount. add_state and rfidcode are not part of the
		 * load.
		 */
		@Override
		protected String[] getWebLineLoadFormat() {
			return new String[]{"erp_id", "code", "name",
                    "DEPARTS.code as bd_depart",
                    "EMPLOYEE.code as bd_emp",
                    "bd_amount as amount",
                    "invno", "comment", "fa_group","descr" };
		}

		/**
		 * Loaded asset rows are matched to existing ones by code alone.
		 */
		@Override
		protected String[] getWebLineLoadKeyFields(){
			return new String[]{"code"};
		};

		/**
		 * Uploads the ERP id as id and sends the local inventory department and employee _id
		 * values rather than their codes. Results instead uploads codes.
		 */
		@Override
		protected String[] getWebLineUploadFormat() {
			return new String[]{"erp_id as id", "code", "name", "bd_depart", "bd_emp",
                    "inv_depart_id as inv_depart",
                    "inv_emp_id as inv_emp",
                    "inv_amount as inv_amount",
                    "invno", "comment", "fa_group" };
		}
		
		/**
		 * FIXED_ASSERTS is also named directly in GroupReport, Results, the ScanLines and DocLines
		 * joins and both saveChanges methods, so a rename must reach every one of them.
		 */
		@Override
		protected String getTableName() {
			return "FIXED_ASSERTS";
		}

        @Override
        public String getTitle() {
            return "Справочник ОС";
        }
	}

    /**
     * Read-only summary that counts scan lines per asset group, joining each line in
     * SCANPACK_LINES to its asset.
     */
    public class GroupReport extends SQLDataSet{

        GroupReport(Database database) {
            super(database);
        }

        /**
         * COUNT(sl.amount) counts lines whose amount is not null. Lines whose asset is missing
         * fall into a null group. The %WHERE token sits before GROUP BY, so any filter applies to
         * lines before grouping. Group and count are aliased name and code to fit the two-column
         * field list.
         */
        @Override
        protected String selectSQL() {
            return "select fa.fa_group as name, COUNT(sl.amount) as code "
                    + " from " +
                    getTableName() + " as sl " +
                    "left outer join FIXED_ASSERTS as fa on fa._id = sl.fa " +
                    " %WHERE %ORDER " +
                    "GROUP BY fa.fa_group";
        }

        @Override
        protected HashMap<String, Integer> initFields() {
            return stringToMap("name, code");
        }

        @Override
        protected String getTableName() {
            return "SCANPACK_LINES";
        }

        /**
         * Returns null rather than an empty array, so this summary provides no upload format.
         */
        @Override
        protected String[] getWebLineUploadFormat() {
            return null;
        }
    }

    /**
     * Read-only view of FIXED_ASSERTS that lists counted assets for upload with the codes of their
     * departments and employees.
     */
    public class Results extends SQLDataSet{

        Results(Database database) {
            super(database);
        }

        /**
         * Has no %WHERE token, so callers cannot add a filter and only the order can vary.
         * inv_amount must be from 1 to 999: an asset counted once (1) is listed, while one reset
         * by clearResult (0) or one with 1000 is not.
         */
        @Override
        protected String selectSQL() {
            return "select f._id as _id, f.erp_id as erp_id, f.code as code, f.invno as invno" +
                    ", f.name as name, f.comment as comment, f.inv_amount as inv_amount" +
                    ", f.fa_group as fa_group" +
                    ", f.bd_depart as bd_depart_id, d.name as bd_depart" +
                    ", f.bd_emp as bd_emp_id, e.name as bd_emp" +
                    ", f.inv_depart as inv_depart_id, dd.name as depart" +
                    ", f.inv_emp as inv_emp_id, ee.name as emp" +
                    ", f.edit_date_time as edit_date_time" +
                    ", f.room as room" +
                    ", ee.code as emp_code" +
                    ", dd.code as depart_code" +
                    ", e.code as bd_emp_code" +
                    ", d.code as bd_depart_code" +
                    " from " +
                    getTableName() + " as f " +
                    "left outer join DEPARTS as d on d._id = f.bd_depart " +
                    "left outer join EMPLOYEE as e on e._id = f.bd_emp " +
                    "left outer join DEPARTS as dd on dd._id = f.inv_depart " +
                    "left outer join EMPLOYEE as ee on ee._id = f.inv_emp " +
                    " where f.inv_amount >= 1 and f.inv_amount < 1000" +
                    " %ORDER";
        }

        /**
         * Twenty-two aliases in select order; emp_code, depart_code and their bd_ forms are the
         * joined codes used by the upload format.
         */
        @Override
        protected HashMap<String, Integer> initFields() {
            return stringToMap("_id,"
                    + " erp_id,"
                    + " code,"
                    + " invno,"
                    + " name,"
                    + " comment,"
                    + " inv_amount,"
                    + " fa_group,"
                    + " bd_depart_id,"
                    + " bd_depart,"
                    + " bd_emp_id,"
                    + " bd_emp,"
                    + " inv_depart_id,"
                    + " depart,"
                    + " inv_emp_id,"
                    + " emp,"
                    + " edit_date_time,"
                    + " room,"
                    + " emp_code,"
                    + " depart_code,"
                    + " bd_emp_code,"
                    + " bd_depart_code");
        }

        /**
         * Sends department and employee codes in the id-named fields bd_depart, bd_emp, inv_depart
         * and inv_emp, along with room, which the FixedAssers upload omits.
         */
        @Override
        protected String[] getWebLineUploadFormat() {
            return new String[]{"erp_id as id", "code", "name",
                    "bd_depart_code as bd_depart",
                    "bd_emp_code as bd_emp",
                    "depart_code as inv_depart",
                    "emp_code as inv_emp",
                    "inv_amount",
                    "invno", "comment", "fa_group","room" };
        }

        @Override
        protected String getTableName() {
            return "FIXED_ASSERTS";
        }

        @Override
        public String getTitle() {
            return "Результаты инвентаризации";
        }
    }

	/**
	 * Department reference table with code and name, filled from the server and matched by code.
	 */
	public class Departs extends DataSet{
		Departs(Database database) {
			super(database);
		}

		/**
		 * The code index supports the code-keyed load match.
		 */
		@Override
		protected String[] createSQL() {
			return new String[]{"create table if not exists " + getTableName()
					+ " (_id integer primary key autoincrement,"
					+ "code text, name text)",
                    "create index if not exists idx_dep_code on " + getTableName() + " (code)"
            };
		}

		/**
		 * Has no upgrade steps for any version.
		 */
		@Override
		protected String[] updateSQL(int oldVersion) {
			return new String[]{};
		}

		/**
		 * Without an order clause, at most 200 departments are returned.
		 */
		@Override
		protected String selectSQL() {
			return "select f._id as _id, f.code as code, f.name as name from " + getTableName() + " as f " +
				" %WHERE %ORDER limit 200";
		}

		@Override
		protected HashMap<String, Integer> initFields() {
			return stringToMap("_id, code, name");
		}

		@Override
		protected String[] getWebLineLoadFormat() {
			return new String[]{"code", "name"};
		}

		@Override
		protected String[] getWebLineLoadKeyFields(){
			return new String[]{"code"};
		};

		/**
		 * The empty upload list means the server side only ever fills this table.
		 */
		@Override
		protected String[] getWebLineUploadFormat() {
			return new String[]{};
		}
		
		@Override
		protected String getTableName() {
			return "DEPARTS";
		}

        @Override
        public String getTitle() {
            return "Справочник подразделений";
        }

	}

	/**
	 * Employee reference table in EMPLOYEE. It has the same shape, code key, 200-row limit and
	 * load-only sync as Departs.
	 */
	public class Emps extends DataSet{
		Emps(Database database) {
			super(database);
		}

		@Override
		protected String[] createSQL() {
			return new String[]{"create table if not exists " + getTableName()
					+ " (_id integer primary key autoincrement,"
					+ "code text, name text)",
                    "create index if not exists idx_emp_code on " + getTableName() + " (code)"
            };
		}

		@Override
		protected String[] updateSQL(int oldVersion) {
			return new String[]{};
		}

		@Override
		protected String selectSQL() {
			return "select f._id as _id, f.code as code, f.name as name from " + getTableName() + " as f " +
                " %WHERE %ORDER limit 200";
        }

		@Override
		protected HashMap<String, Integer> initFields() {
			return stringToMap("_id, code, name");
		}

		@Override
		protected String[] getWebLineLoadFormat() {
			return new String[]{"code", "name"};
		}

		@Override
		protected String[] getWebLineLoadKeyFields(){
			return new String[]{"code"};
		};

		@Override
		protected String[] getWebLineUploadFormat() {
			return new String[]{};
		}

		@Override
		protected String getTableName() {
			return "EMPLOYEE";
		}

		@Override
		public String getTitle() {
			return "Справочник МОЛ";
		}

	}

	/**
	 * Groups scan lines by room. Each pack holds a room, comment and timestamps, and once accepted
	 * it is marked and given a line count.
	 */
	public class ScanPacks extends DataSet {
		ScanPacks(Database database) {
			super(database);
		}
		
		/**
		 * Inserts directly through the writable SQLiteDatabase. It returns the new row id, or -1
		 * if SQLite rejects the insert. depart, emp, amount and accepted are left unset.
		 */
		long addPack(String room, String comment, long add_date_time){
			SQLiteDatabase db = getDataBase().getWritableDatabase();
			ContentValues cv = new ContentValues();
            cv.put("room", room);
            cv.put("comment", comment);
            cv.put("add_date_time", add_date_time);
			return db.insert(getTableName(), null, cv);
		}

        /**
         * Overwrites room and comment and stamps edit_date_time. The add time is kept.
         */
        void updatePack(long id, String room, String comment, long edit_date_time){
			SQLiteDatabase db = getDataBase().getWritableDatabase();
			ContentValues cv = new ContentValues();
            cv.put("room", room);
            cv.put("comment", comment);
            cv.put("edit_date_time", edit_date_time);
            db.update(getTableName(), cv, "_id = ?", new String[]{String.valueOf(id)});
        }

        // Copies the scanned lines of the pack into the fixed assets and marks the pack as accepted
        void acceptPack(long id){
            // The p. alias matches selectSQL. The filter must be set before moveToFirst so that
            // the cursor's current row is this pack.
            setFilter("p._id=?", new String[]{String.valueOf(id)});
            moveToFirst();
            // The pack's room is copied onto every asset updated below.
            String room = getString("room");
            getDataBase().getWritableDatabase();
            // Each line is read through the ScanLines query, where inv_amount is an alias of the
            // line's amount and depart_id and emp_id are its stored ids.
            DataSet dsLines = getDataBase().getDataset("scanlines")
                    .setFilter("l.pack = ?", new String[]{String.valueOf(id)});
            DataSet dsFa = getDataBase().getDataset("fa");

            int cnt = 0;
            // Each line overwrites the inventory fields of the asset it points at, so a later line
            // for the same asset wins. cnt ends as the number of lines; for example, 3 lines give
            // the pack an amount of 3; a pack without lines gets 0.
            if (dsLines.moveToFirst()) do {
                ContentValues cv = new ContentValues();
                cv.put("inv_depart", dsLines.getLong("depart_id"));
                cv.put("inv_emp", dsLines.getLong("emp_id"));
                cv.put("inv_amount", dsLines.getInt("inv_amount"));
                cv.put("comment", dsLines.getString("comment"));
                cv.put("room", room);
                dsFa.update(cv, "_id = ?", new String[]{dsLines.getString("fa")});
                cnt++;
            } while (dsLines.moveToNext());

            // Marks the pack accepted and stores the number of lines processed as its amount,
            // through this dataset's update.
            ContentValues cv = new ContentValues();
            cv.put("accepted", 1);
            cv.put("amount", cnt);
            update(cv, "_id = ?", new String[]{String.valueOf(id)});
        }
		
		/**
		 * depart and emp columns exist, but addPack and updatePack never write them, so the joined
		 * depart and emp names in selectSQL come out null for packs created there.
		 */
		@Override
		protected String[] createSQL() {
			return new String[]{"create table if not exists " + getTableName()
					+ " (_id integer primary key autoincrement,"
					+ "depart text,"
					+ "emp text,"
					+ "amount integer,"
					+ "add_date_time integer,"
                    + "room text,"
                    + "comment text,"
                    + "accepted integer,"
                    + "edit_date_time integer"
                    + ")"};
		}

		/**
		 * Version 7 adds accepted and version 8 adds edit_date_time. Both are already in
		 * createSQL.
		 */
		@Override
		protected String[] updateSQL(int oldVersion) {
			switch (oldVersion) {
			case 7:
				return new String[]{"alter table " + getTableName() + " add column accepted integer"};
            case 8:
				return new String[]{"alter table " + getTableName() + " add column edit_date_time integer"};
            default:
				return new String[]{};
			}
		}

		/**
		 * The p alias is required by acceptPack's filter p._id. edit_date_time is not selected, so
		 * it is never seen through this dataset.
		 */
		@Override
		protected String selectSQL() {
			return "select distinct p._id as _id, d.name as depart, e.name as emp, p.amount as amount, p.add_date_time, p.room, p.comment, p.accepted" +
					" from " + getTableName() + " p " +
					"left outer join DEPARTS d on p.depart = d._id " +
					"left outer join EMPLOYEE e on p.emp = e._id " +
					" %WHERE %ORDER";
		}

		@Override
		protected HashMap<String, Integer> initFields() {
			return stringToMap("_id, depart, emp, amount, add_date_time, room, comment, accepted");
		}

		@Override
		protected String[] getWebLineLoadFormat() {
			return new String[]{};
		}

		@Override
		protected String[] getWebLineLoadKeyFields() {
			return new String[]{};
		}

		/**
		 * Uploads the local pack _id as pack, and ScanLines uploads its pack column with the same
		 * value, so the server can pair lines with packs.
		 */
		@Override
		protected String[] getWebLineUploadFormat() {
			return new String[]{
                    "_id as pack", "room", "comment",
					"add_date_time" };
		}
		
		@Override
		protected String getTableName() {
			return "SCANPACKS";
		}

        @Override
        public String getTitle() {
            return "Данные по помещениям";
        }
    }

	/**
	 * Lines of a scan pack, each pointing at an asset by _id and holding a copy of its name, invno
	 * and code plus the counted department, employee and amount.
	 */
	public class ScanLines extends DataSet {
		ScanLines(Database database) {
			super(database);
		}
		
		/**
		 * Expects a record from the FixedAssers query, since it reads that query's _id,
		 * bd_depart_id and bd_emp_id aliases. The line starts with the asset's balance department
		 * and employee and a counted amount of 0.
		 */
		long insert(long pack_id, Record r){
			SQLiteDatabase db = getDataBase().getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("pack", pack_id);
			cv.put("fa", r.getLong("_id"));
			cv.put("name", r.getString("name"));
			cv.put("invno", r.getString("invno"));
			cv.put("code", r.getString("code"));
			cv.put("depart", r.getLong("bd_depart_id"));
			cv.put("emp", r.getLong("bd_emp_id"));
			cv.put("amount", 0);
            cv.put("edit_date", System.currentTimeMillis());
            return db.insert(getTableName(), null, cv);
		}

		/**
		 * Changes only the copied name and invno on the line. The asset row is left untouched.
		 */
		void changeFa(long id, String name, String invno){
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("invno", invno);
            update(cv, "_id = ?", new String[]{String.valueOf(id)});
        }

		/**
		 * Writes the line and then the asset it points at, giving both the same edit timestamp.
		 */
		void saveChanges(long id, long fa, long depart_id, long emp_id, int amount, String comment ){
			Record faRec = getFa().findRecord("f._id = ?", new String []{String.valueOf(fa)});
			// A zero id means no choice was made, so the asset's balance value is used. For
			// example, depart_id 0 on an asset with bd_depart_id 5 stores 5 on both the line and
			// the asset.
			if (depart_id == 0) 
				depart_id = faRec.getInt("bd_depart_id");
			if (emp_id == 0) 
				emp_id = faRec.getInt("bd_emp_id");

			SQLiteDatabase  db = getDataBase().getWritableDatabase();
			long edit_date = System.currentTimeMillis();
			ContentValues cv = new ContentValues();
			
			cv.put("depart", depart_id);
			cv.put("emp", emp_id);
			cv.put("amount", amount);
			cv.put("comment", comment);
			cv.put("edit_date", edit_date);
			db.update(getTableName(), cv, "_id = ?", new String[]{String.valueOf(id)});

			// The same ContentValues object is reused for the second update, so it is cleared
			// first to keep line-only columns such as depart and amount out of the asset update.
			cv.clear();
			cv.put("inv_depart", depart_id);
			cv.put("inv_emp", emp_id);
			cv.put("inv_amount", amount);
			cv.put("comment", comment);
			cv.put("edit_date_time", edit_date);
			// Updates the raw FIXED_ASSERTS table by the asset _id passed in, not by the line's fa
			// column.
			db.update("FIXED_ASSERTS", cv, "_id = ?", new String[]{String.valueOf(fa)});
		}
		
		/**
		 * Repoints a line at another asset, replacing the copied name, invno and balance
		 * department and employee. It then stores the RFID on that asset so later scans find it by
		 * findByBarcode.
		 */
		void linkFa(long line_id, long fa_id, String rfid) {
			Record faRec = getFa().findRecord("f._id = ?", new String []{String.valueOf(fa_id)});			
			ContentValues cv = new ContentValues();
			cv.put("fa", fa_id);
			cv.put("name", faRec.getString("name"));
			cv.put("invno", faRec.getString("invno"));
			cv.put("depart", faRec.getLong("bd_depart_id"));
			cv.put("emp", faRec.getLong("bd_emp_id"));
			update(cv, "_id = ?", new String[]{String.valueOf(line_id)});
            getFa().setRFIDCode(fa_id, rfid);
		}
		
		/**
		 * Deletes only the line. The inventory fields that saveChanges wrote to its asset stay as
		 * they are.
		 */
		void delete(long id){
			SQLiteDatabase db = getDataBase().getWritableDatabase();
			db.delete(getTableName(), "_id = ?", new String []{String.valueOf(id)});
		}
		
		@Override
		protected String[] createSQL() {
			return new String[]{"create table if not exists " + getTableName()
					+ " (_id integer primary key autoincrement,"
					+ "pack integer,"
					+ "fa integer,"
					+ "invno text,"
					+ "code text,"
					+ "name text,"
					+ "depart integer,"
					+ "emp integer,"
					+ "comment text,"
                    + "edit_date integer,"
					+ "amount integer)"};
		}

		/**
		 * Version 11 adds edit_date, which createSQL already includes.
		 */
		@Override
		protected String[] updateSQL(int oldVersion) {
			switch (oldVersion) {
			case 11:
				return new String[]{	"ALTER TABLE " + getTableName() +
					" ADD COLUMN edit_date integer"};
			default:
				return new String[]{};
			}
		}

		/**
		 * amount is selected twice so that it can also be read as inv_amount, the name acceptPack
		 * reads. f.erp_id becomes fa_id for upload, and sp.room gives each line its pack's room.
		 * dd and ee resolve the asset's balance department and employee.
		 */
		@Override
		protected String selectSQL() {
			return "select l._id as _id, l.pack as pack, l.fa as fa, l.invno as invno, l.code as code, l.name as name" +
					", l.depart as depart_id, d.name as depart" +
					", l.emp as emp_id, e.name as emp" +
					", l.comment as comment" +
					", l.amount as amount" +
					", l.amount as inv_amount" +
					", dd.name as bd_depart" +
					", ee.name as bd_emp" +
                    ", d.code as depart_code" +
                    ", e.code as emp_code" +
                    ", sp.room as room" +
                    ", f.erp_id as fa_id" +
					", l.edit_date" +
                    ", f.add_state" +
                    ", f.descr" +
					" from " +
					getTableName() + " as l " +
					"left outer join DEPARTS as d on d._id = l.depart " +
					"left outer join EMPLOYEE as e on e._id = l.emp " +
					"left outer join FIXED_ASSERTS as f on f._id = l.fa " +
					"left outer join DEPARTS as dd on dd._id = f.bd_depart " +
					"left outer join EMPLOYEE as ee on ee._id = f.bd_emp " +
                    "left outer join SCANPACKS as sp on l.pack = sp._id " +
					" %WHERE %ORDER";
		}

		/**
		 * Twenty-two aliases in the same order as selectSQL.
		 */
		@Override
		protected HashMap<String, Integer> initFields() {
			return stringToMap("_id, pack, fa, invno, code, name, depart_id, depart, emp_id, emp, comment" +
					", amount, inv_amount, bd_depart, bd_emp" +
					",depart_code, emp_code, room" +
                    ", fa_id" +
                    ", edit_date" +
                    ", add_state" +
                    ", descr");
		}
		
		@Override
		protected String[] getWebLineLoadFormat() {
			return new String[]{};
		}
		
		@Override
		protected String[] getWebLineLoadKeyFields() {
			return new String[]{};
		}

		/**
		 * Uploads department and employee codes rather than local ids, and the asset's ERP id as
		 * fa.
		 */
		@Override
		protected String[] getWebLineUploadFormat() {
			return new String[]{
                    "pack", "room", "code", "depart_code as depart", "emp_code as emp",
                    "amount", "comment",
					"fa_id as fa", "invno", "name"  };
		}
		
		@Override
		protected String getTableName() {
			return "SCANPACK_LINES";
		}
		
		@Override
		public String getTitle() {
			return "Данные инвентаризации";
		}

	}

	/**
	 * Lines of a document keyed by doc, with the same asset copy fields as scan lines. They are
	 * stored in DOC_LINES, which this class creates.
	 */
	public class DocLines extends DataSet {
		DocLines(Database database) {
			super(database);
		}

		/**
		 * Same copy as ScanLines.insert, except the line starts with an amount of 1 instead of 0.
		 */
		long insert(long doc_id, Record r){
			SQLiteDatabase db = getDataBase().getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("doc", doc_id);
			cv.put("fa", r.getLong("_id"));
			cv.put("name", r.getString("name"));
			cv.put("invno", r.getString("invno"));
			cv.put("code", r.getString("code"));
            cv.put("depart", r.getLong("bd_depart_id"));
            cv.put("emp", r.getLong("bd_emp_id"));
			cv.put("amount", 1);
            cv.put("edit_date", System.currentTimeMillis());
            return db.insert(getTableName(), null, cv);
		}

        /**
         * Removes every line of the given document in one delete.
         */
        void clearDoc(long doc_id){
			getDataBase().deleteCommited(getTableName(), "doc = ?", new String []{String.valueOf(doc_id)});
        }

		/**
		 * Unlike ScanLines.saveChanges, it stores the department and employee ids as given, with
		 * no fallback to the asset's values when they are 0, and writes them to both the line and
		 * the asset.
		 */
		void saveChanges(long id, long fa, long depart_id, long emp_id, int amount, String comment){
			SQLiteDatabase  db = getDataBase().getWritableDatabase();
			long edit_date = System.currentTimeMillis();
			ContentValues cv = new ContentValues();

			cv.put("depart", depart_id);
			cv.put("emp", emp_id);
			cv.put("amount", amount);
			cv.put("comment", comment);
			cv.put("edit_date", edit_date);
			db.update(getTableName(), cv, "_id = ?", new String[]{String.valueOf(id)});

			cv.clear();
			cv.put("inv_depart", depart_id);
			cv.put("inv_emp", emp_id);
			cv.put("inv_amount", amount);
			cv.put("comment", comment);
			cv.put("edit_date_time", edit_date);
			db.update("FIXED_ASSERTS", cv, "_id = ?", new String[]{String.valueOf(fa)});
		}

		void delete(long id){
			SQLiteDatabase db = getDataBase().getWritableDatabase();
			db.delete(getTableName(), "_id = ?", new String []{String.valueOf(id)});
		}

		void acceptDoc(long doc_id){}

		@Override
		protected String[] createSQL() {
			return new String[]{"create table if not exists " + getTableName()
					+ " (_id integer primary key autoincrement,"
					+ "doc integer,"
					+ "fa integer,"
					+ "invno text,"
					+ "code text,"
					+ "name text,"
					+ "depart integer,"
					+ "emp integer,"
					+ "comment text,"
					+ "edit_date integer,"
					+ "amount integer)"};
		}

		/**
		 * A database upgraded from version 12 gets the whole DOC_LINES table through createSQL,
		 * whose if not exists clause leaves an existing table alone.
		 */
		@Override
		protected String[] updateSQL(int oldVersion) {
			switch (oldVersion) {
				case 12:
					return createSQL();
				default:
					return new String[]{};
			}
		}

		/**
		 * Same columns and joins as SyncDocLines, with amount also exposed as inv_amount and the
		 * asset's ERP id as fa_id.
		 */
		@Override
		protected String selectSQL() {
			return "select dl._id as _id, dl.doc as doc, dl.fa as fa, dl.invno as invno, dl.code as code" +
					", dl.name as name" +
					", dl.depart as depart_id, d.name as depart" +
					", dl.emp as emp_id, e.name as emp" +
					", dl.comment as comment" +
					", dl.amount as amount" +
					", dl.amount as inv_amount" +
					", f.erp_id as fa_id" +
					", dl.edit_date" +
					" from " +
					getTableName() + " as dl " +
					"left outer join DEPARTS as d on d._id = dl.depart " +
					"left outer join EMPLOYEE as e on e._id = dl.emp " +
					"left outer join FIXED_ASSERTS as f on f._id = dl.fa " +
					" %WHERE %ORDER";
		}

		@Override
		protected HashMap<String, Integer> initFields() {
			return stringToMap("_id, doc, fa, invno, code, name, depart_id, depart, emp_id, emp, comment" +
					", amount, inv_amount" +
					", fa_id" +
					", edit_date");
		}

		@Override
		protected String[] getWebLineLoadFormat() {
			return new String[]{};
		}

		@Override
		protected String[] getWebLineLoadKeyFields() {
			return new String[]{};
		}

		/**
		 * Sends the asset's ERP id as fa and the edit time as edit_date. SyncDocLines uploads the
		 * same rows under other field names.
		 */
		@Override
		protected String[] getWebLineUploadFormat() {
			return new String[]{
					"doc", "code", "amount", "comment",
					"fa_id as fa", "invno", "name",
					"edit_date" };
		}

		@Override
		protected String getTableName() {
			return "DOC_LINES";
		}
	}

    /**
     * Second view over DOC_LINES that uses the same query and field list as DocLines. It defines
     * no create or upgrade SQL, so the table comes from DocLines.
     */
    public class SyncDocLines extends SQLDataSet {
        SyncDocLines(Database database) {
            super(database);
        }

        @Override
        protected String selectSQL() {
            return "select dl._id as _id, dl.doc as doc, dl.fa as fa, dl.invno as invno, dl.code as code, dl.name as name" +
                    ", dl.depart as depart_id, d.name as depart" +
                    ", dl.emp as emp_id, e.name as emp" +
                    ", dl.comment as comment" +
                    ", dl.amount as amount" +
                    ", dl.amount as inv_amount" +
                    ", f.erp_id as fa_id" +
                    ", dl.edit_date" +
                    " from " +
                    getTableName() + " as dl " +
                    "left outer join DEPARTS as d on d._id = dl.depart " +
                    "left outer join EMPLOYEE as e on e._id = dl.emp " +
                    "left outer join FIXED_ASSERTS as f on f._id = dl.fa " +
                    " %WHERE %ORDER";
        }

        @Override
        protected HashMap<String, Integer> initFields() {
            return stringToMap("_id, doc, fa, invno, code, name, depart_id, depart, emp_id, emp, comment" +
                    ", amount, inv_amount" +
                    ", fa_id" +
                    ", edit_date");
        }

        @Override
        protected String[] getWebLineLoadFormat() {
            return new String[]{};
        }

        @Override
        protected String[] getWebLineLoadKeyFields() {
            return new String[]{};
        }

        /**
         * Differs from DocLines only in the upload names: the asset's ERP id goes out as id and
         * edit_date as edit_date_time.
         */
        @Override
        protected String[] getWebLineUploadFormat() {
            return new String[]{
                    "doc", "code", "amount", "comment",
                    "fa_id as id", "invno", "name",
                    "edit_date as edit_date_time" };
        }

        @Override
        protected String getTableName() {
            return "DOC_LINES";
        }
        @Override
        public String getTitle() {
            return "Строки документа";
        }
    }
}
