/*
 * Builds in-memory metadata for a bill and the basedata type it references, for the tests in this
 * package. Each call to create returns a new graph, so a test may rename or extend it without
 * affecting other tests. The helpers give every type an id primary key and register each property
 * with its column alias and optional display name.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.VarcharProp;

/**
 * Test metadata: bill "tb_bill" (header id, billno*, amount, remark without column, material) with
 * entry "entryentity" (id, seq, qty, note without column), its sub-entry "subentry" (id, seq,
 * price) and link entry "entryentity_lk" (id, seq, sbillid); base data "tb_material" (id, number).
 */
public final class TestBill {

	private TestBill() {
	}

	public static BillEntityType create() {
		BasedataEntityType material = new BasedataEntityType("tb_material");
		material.setAlias("t_tb_material");
		key(material);
		prop(material, new VarcharProp("number"), "fnumber", "Number");

		BillEntityType bill = new BillEntityType("tb_bill");
		bill.setAlias("t_tb_bill");
		bill.setDisplayName(new LocaleString("Test bill"));
		bill.setBillNo("billno");
		key(bill);
		prop(bill, new VarcharProp("billno"), "fbillno", "Bill no").setMustInput(true);
		prop(bill, new DecimalProp("amount"), "famount", "Amount");
		prop(bill, new VarcharProp("remark"), null, "Remark");
		prop(bill, new BasedataProp("material", material), "fmaterialid", "Material");
		// material_id shares the fmaterialid column with material and holds the referenced id as a
		// plain Long.
		prop(bill, new PKFieldProp("material_id", Long.class), "fmaterialid", null);

		EntryType entry = entryType(new EntryType("entryentity"), "t_tb_entry", "Entry");
		prop(entry, new DecimalProp("qty"), "fqty", "Qty");
		prop(entry, new VarcharProp("note"), null, "Note");
		prop(bill, new EntryProp("entryentity", entry), null, "Entry");

		EntryType sub = entryType(new SubEntryType("subentry"), "t_tb_subentry", "Sub entry");
		prop(sub, new DecimalProp("price"), "fprice", "Price");
		// The sub-entry property is registered on the entry, not on the header, so subentry nests
		// under entryentity.
		prop(entry, new SubEntryProp("subentry", sub), null, "Sub entry");

		EntryType link = entryType(new LinkEntryType("entryentity_lk"), "t_tb_entry_lk", "Link");
		prop(link, new LongProp("sbillid"), "fsbillid", "Source bill");
		// A null name gives the link property no display name.
		prop(entry, new LinkEntryProp("entryentity_lk", link), null, null);
		return bill;
	}

	/**
	 * Sets the alias, display name, id key and fseq sequence column. It returns the instance it
	 * was given, so callers keep the subtype.
	 */
	private static EntryType entryType(EntryType type, String alias, String name) {
		type.setAlias(alias);
		type.setDisplayName(new LocaleString(name));
		key(type);
		// seq is a plain Integer property with default 0 and no display name.
		prop(type, new DynamicProperty("seq", Integer.class, 0), "fseq", null);
		return type;
	}

	private static void key(DynamicObjectType type) {
		// Every type built here gets its key from this helper: a Long property "id" on column fid,
		// named Id.
		prop(type, new LongProp("id"), "fid", "Id").setPrimaryKey(true);
	}

	/**
	 * Returns what registerProperty returns, typed as the given property, so callers can chain
	 * setters such as setMustInput or setPrimaryKey.
	 */
	private static <T extends DynamicProperty> T prop(DynamicObjectType type, T p, String alias, String name) {
		p.setAlias(alias);
		// A null name sets a null display name rather than a LocaleString wrapping null.
		p.setDisplayName(name == null ? null : new LocaleString(name));
		return type.registerProperty(p);
	}
}
