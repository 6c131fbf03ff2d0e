/*
 * Tests DynamicObject change tracking and entry collections. A set marks the property dirty, lists
 * it as biz-changed and fires one listener event only when the value differs from the current one,
 * while a set between beginInit and endInit leaves the entity clean. An entry collection is stored
 * only on first read, and removing a row flags removed items on the parent only for a row loaded
 * from the database.
 */
package kd.bos.dataentity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListenerProxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.entity.TestBill;

class DynamicObjectTest {

	@Test
	void changesMarkStateAndNotifyOnlyWhenValueDiffers() {
		DynamicObject bill = (DynamicObject) TestBill.create().createInstance();
		List<PropertyChangeEvent> events = new ArrayList<>();
		bill.addPropertyChangeListener(new PropertyChangeListenerProxy("amount", events::add));
		IDataEntityProperty amount = bill.getDataEntityType().getProperty("amount");

		// 0.00 equals the amount's current zero, so nothing becomes dirty and no event fires.
		bill.set("amount", new BigDecimal("0.00"));
		assertFalse(bill.getDataEntityState().getDataEntityDirty());
		assertTrue(bill.getLastDirty().isEmpty());
		// The int is stored as BigDecimal 5; since it differs, the property turns dirty and
		// biz-changed and one event carries the old value zero.
		bill.set("amount", 5);
		assertEquals(new BigDecimal(5), bill.get("amount"));
		assertTrue(bill.getDataEntityState().isDirty(amount));
		assertEquals(List.of(amount), bill.getDataEntityState().getBizChangedProperties());
		assertTrue(bill.getLastDirty().get(amount.getOrdinal()));
		assertEquals(1, events.size());
		assertSame(amount, ((DataEntityPropertyChangedEventArgs) events.get(0)).getProperty());
		assertEquals(BigDecimal.ZERO, events.get(0).getOldValue());

		DynamicObject row = new DynamicObject(bill.getDynamicObjectCollection("entryentity").getDynamicObjectType());
		// Sets inside beginInit and endInit leave the row neither dirty nor biz-changed, yet
		// getLastDirty still records the property.
		row.beginInit();
		row.set("qty", BigDecimal.TEN);
		row.endInit();
		assertEquals(BigDecimal.TEN, row.get("qty"));
		assertFalse(row.getDataEntityState().getDataEntityDirty());
		assertFalse(row.getDataEntityState().isBizChanged());
		assertFalse(row.getLastDirty().isEmpty());
	}

	@Test
	void collectionsAreLazyAndTrackRemovedLoadedRows() {
		DynamicObject bill = (DynamicObject) TestBill.create().createInstance();
		IDataEntityProperty entry = bill.getDataEntityType().getProperty("entryentity");
		// Before the first getDynamicObjectCollection call the entry has no stored value.
		assertNull(bill.getDataStorage().getLocalValue(entry));
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
		assertSame(rows, bill.getDataStorage().getLocalValue(entry));
		DynamicObject added = rows.addNew();
		DynamicObject loaded = rows.addNew();
		loaded.getDataEntityState().setFromDatabase(true);
		assertSame(bill, loaded.getParent());
		assertEquals(2, rows.getRowCount());

		// The added row was never loaded, so removing it leaves removed items false; the loaded
		// row, now at index 0, sets it.
		rows.remove(added);
		assertFalse(bill.getDataEntityState().getRemovedItems());
		rows.remove(0);
		assertTrue(bill.getDataEntityState().getRemovedItems());
	}
}
