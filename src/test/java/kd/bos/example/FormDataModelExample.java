package kd.bos.example;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;

/**
 * Example: a sales order bill edited through its form data model, its page stored in Redis and
 * read back by the model of the next request. Run: mvn -q test-compile exec:java
 * -Dexec.classpathScope=test -Dexec.mainClass=kd.bos.example.FormDataModelExample
 */
public class FormDataModelExample {

	public static void main(String[] args) {
		// The bill: header billno, customer, amount; entry "items" with product and qty.
		BillEntityType order = new BillEntityType("demo_order");
		// Both the header and the entry get a long "id" primary key.
		key(order);
		order.registerProperty(new VarcharProp("billno"));
		order.registerProperty(new VarcharProp("customer"));
		order.registerProperty(new DecimalProp("amount"));
		EntryType items = new EntryType("items");
		key(items);
		items.registerProperty(new DynamicProperty("seq", Integer.class, 0));
		items.registerProperty(new VarcharProp("product"));
		items.registerProperty(new DecimalProp("qty"));
		order.registerProperty(new EntryProp("items", items));
		EntityMetadataCache.register(order);
		// The models below are created and used under this request context.
		RequestContext.set(new RequestContext("demo", "1", "demo", "1"));

		// Request 1: new data, values, rows; the page goes to Redis.
		String pageId = "example-page-" + System.currentTimeMillis();
		FormDataModel model = new FormDataModel("demo_order", pageId, new HashMap<>());
		model.addDataModelChangeListener(new IDataModelChangeListener() {
			@Override
			public void propertyChanged(PropertyChangedArgs e) {
				// Only the first change in the set is printed.
				System.out.println("changed " + e.getProperty().getName() + " -> " + e.getChangeSet()[0].getNewValue());
			}
		});
		model.createNewData();
		model.setValue("billno", "SO-0001");
		model.setValue("customer", "Acme");
		String[] products = { "bolt", "nut", "washer" };
		for (int i = 0; i < products.length; i++) {
			// The new row's index is returned and used to address the row's values.
			int row = model.createNewEntryRow("items");
			model.setValue("product", products[i], row);
			// The quantities come out as 10, 20 and 30.
			model.setValue("qty", new BigDecimal(10 * (i + 1)), row);
		}
		// This moves "washer" at index 2 above "nut".
		model.moveEntryRowUp("items", 2);
		model.setValue("amount", new BigDecimal("99.50"));
		// The page is written here, and the next model reads what was stored at this point.
		model.updateCache();

		// Request 2: a new model of the same page reads it back from Redis.
		FormDataModel next = new FormDataModel("demo_order", pageId, new HashMap<>());
		System.out.println("read back: " + next.getValue("billno") + ", " + next.getValue("customer") + ", amount "
				+ next.getValue("amount") + ", " + next.getEntryRowCount("items") + " rows");
		System.out.println("changed: " + next.getDataChanged() + ", " + next.getChangeDesc());
		for (DynamicObject row : next.getEntryEntity("items", 0, next.getEntryRowCount("items"))) {
			System.out.println("  " + row.get("seq") + ". " + row.get("product") + " x " + row.get("qty"));
		}
		next.release();
		// A fresh model of the same page shows whether release removed the stored page.
		System.out.println("released, page still loaded: " + new FormDataModel("demo_order", pageId, new HashMap<>()).isDataLoaded());
	}

	private static void key(DynamicObjectType type) {
		type.registerProperty(new LongProp("id")).setPrimaryKey(true);
	}
}
