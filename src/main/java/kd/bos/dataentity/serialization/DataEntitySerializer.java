/*
 * Turns DynamicObject trees into JSON text and back. Writing walks each entity's properties in
 * ordinal order and asks the option's binder which to keep. It recurses into references and
 * collection rows with the same option. Reading walks the JSON fields, looks each name up on the
 * type, and rebuilds nested entities from the item or reference type. State passes through
 * writeState and readState only when the matching option asks for it. Every call shares one mapper
 * and only reads its settings.
 */
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Writes data entities as JSON text and reads them back against their type. An entity is
 * {"v":{property:value},"s":state}; a collection is {"r":[rows],"s":start row,"c":row count}, the count only
 * where it is not the number of rows held, so that an unpaged collection's count follows its rows.
 * Only values that were set are written; a read entity has its rows' parents set and an empty
 * last-dirty set, and its state only when both options ask for it.
 */
public final class DataEntitySerializer {

	/**
	 * Integers read back as Long and decimals as BigDecimal with their trailing zeros kept, so a
	 * value written as 1.50 reads back as 1.50, not as 1.5 and not as a double.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
			.enable(DeserializationFeature.USE_LONG_FOR_INTS)
			.configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);

	private DataEntitySerializer() {
	}

	/**
	 * Writes one entity, with every nested row and reference the option keeps, as a single text.
	 */
	public static String serializerToString(DynamicObject dataEntity, DataEntitySerializerOption option) {
		return text(write(dataEntity, option));
	}

	/** One string per row. */
	public static String[] serializerToListString(IDataEntityType itemType, List<DynamicObject> rows,
			DataEntitySerializerOption option) {
		// Each row is written on its own with the same option, so result[i] holds row i together
		// with its own nested rows and state.
		String[] result = new String[rows.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = serializerToString(rows.get(i), option);
		}
		return result;
	}

	public static Object deSerializerFromString(String text, IDataEntityType dt, DataEntityDeserializerOption option) {
		// dt must be a DynamicObjectType, because the cast fails otherwise; the returned object is
		// always a DynamicObject.
		return read(tree(text), (DynamicObjectType) dt, option);
	}

	public static DynamicObject deserializerFromListString(IDataEntityType itemType, String row,
			DataEntityDeserializerOption option) {
		return read(tree(row), (DynamicObjectType) itemType, option);
	}

	/** Reads the rows in order and appends them to the target. */
	public static void deserializerFromListString(List<DynamicObject> target, IDataEntityType itemType, String[] rows,
			DataEntityDeserializerOption option) {
		// A null target or a null row array adds nothing. Rows are parsed one by one, so a bad row
		// throws after the earlier rows were already added.
		if (target == null || rows == null) {
			return;
		}
		for (String row : rows) {
			target.add(deserializerFromListString(itemType, row, option));
		}
	}

	private static ObjectNode write(DynamicObject obj, DataEntitySerializerOption option) {
		ObjectNode node = MAPPER.createObjectNode();
		ObjectNode values = node.putObject("v");
		for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
			// This is the stored value, not the default. An unset property is left out, and so is
			// a collection that was never read and so never created; on reading, such a property
			// again gives its default.
			Object value = obj.getDataStorage().getLocalValue(prop);
			if (value == null || !option.getDataEntityBinder().isSerializProperty(prop, option)) {
				continue;
			}
			if (prop instanceof ICollectionProperty) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				ObjectNode coll = values.putObject(prop.getName());
				ArrayNode items = coll.putArray("r");
				rows.forEach(row -> items.add(write(row, option)));
				coll.put("s", rows.getStartRowIndex());
				// For example, a page of 20 rows out of 100 writes "c":100, while 3 rows with a
				// count of 3 write no "c".
				if (rows.getRowCount() != rows.size()) {
					coll.put("c", rows.getRowCount());
				}
			} else if (prop instanceof IComplexProperty) {
				// A reference is written as a full nested entity under the same option, so its own
				// references and its state follow the same flags.
				values.set(prop.getName(), write((DynamicObject) value, option));
			} else {
				// Plain values go through Jackson, so a multi-language text, which is a map,
				// becomes a JSON object from locale to text.
				values.set(prop.getName(), MAPPER.valueToTree(value));
			}
		}
		if (option.isIncludeDataEntityState()) {
			node.set("s", writeState(obj.getDataEntityState()));
		}
		return node;
	}

	private static ObjectNode writeState(DataEntityState state) {
		ObjectNode node = MAPPER.createObjectNode();
		node.put("db", state.getFromDatabase()).put("push", state.isPushChanged()).put("rm", state.getRemovedItems());
		node.set("d", MAPPER.valueToTree(state.getDirtyFlags()));
		node.set("b", MAPPER.valueToTree(state.getBizChangeFlags()));
		if (state.getEntryInfos() != null) {
			node.set("e", MAPPER.valueToTree(state.getEntryInfos()));
		}
		if (state.getPkSnapshotSet() != null) {
			ArrayNode snapshots = node.putArray("k");
			for (PkSnapshot s : state.getPkSnapshotSet().Snapshots) {
				// Each snapshot keeps its table name, loaded flag, row ids and parent row ids
				// under the short keys that readState expects.
				ObjectNode sn = snapshots.addObject().put("t", s.TableName).put("l", s.isLoaded());
				sn.set("o", MAPPER.valueToTree(s.Oids));
				sn.set("p", MAPPER.valueToTree(s.Opids));
			}
		}
		return node;
	}

	private static DynamicObject read(JsonNode node, DynamicObjectType type, DataEntityDeserializerOption option) {
		DynamicObject obj = new DynamicObject(type);
		for (Iterator<Map.Entry<String, JsonNode>> it = node.path("v").fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			// Names match without regard to case through the type's property collection; a name
			// the type lacks is skipped without error.
			IDataEntityProperty prop = type.getProperty(field.getKey());
			if (prop instanceof ICollectionProperty) {
				// Rows are added to the collection the entity returns for this property. The start
				// index is 0 when "s" is missing, and the row count is set only when "c" was
				// written.
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop);
				DynamicObjectType itemType = (DynamicObjectType) ((ICollectionProperty) prop).getItemType();
				field.getValue().path("r").forEach(row -> rows.add(read(row, itemType, option)));
				rows.setStartRowIndex(field.getValue().path("s").asInt());
				if (field.getValue().has("c")) {
					rows.setRowCount(field.getValue().get("c").asInt());
				}
			} else if (prop instanceof IComplexProperty) {
				DynamicObjectType refType = (DynamicObjectType) ((IComplexProperty) prop).getComplexType();
				// Values go straight into storage rather than through setValue, so the property's
				// conversion, equality check and change event never run.
				obj.getDataStorage().setLocalValue(prop, read(field.getValue(), refType, option));
			} else if (prop != null) {
				Class<?> cls = prop.getPropertyType() == null ? Object.class : prop.getPropertyType();
				// With no property type the value becomes a plain Java value: 5 reads as Long 5,
				// 2.50 as BigDecimal 2.50, and an object as a map.
				obj.getDataStorage().setLocalValue(prop, MAPPER.convertValue(field.getValue(), cls));
			}
		}
		JsonNode state = node.get("s");
		// State is read only if it was written and this option asks for it; otherwise the new
		// entity keeps the state it was constructed with.
		if (state != null && option.isIncludeDataEntityState()) {
			readState(state, obj.getDataEntityState());
		}
		return obj;
	}

	private static void readState(JsonNode node, DataEntityState state) {
		// A missing boolean reads as false, and a missing flag array reaches the state as null.
		state.setFromDatabase(node.path("db").asBoolean());
		state.setPushChanged(node.path("push").asBoolean());
		state.setRemovedItems(node.path("rm").asBoolean());
		state.setDirtyFlags(MAPPER.convertValue(node.get("d"), long[].class));
		state.setBizChangeFlags(MAPPER.convertValue(node.get("b"), long[].class));
		if (node.has("e")) {
			Map<String, EntryInfo> infos = new HashMap<>();
			// Entry info keys are copied as written, and each value is converted into an EntryInfo
			// bean.
			node.get("e").fields().forEachRemaining(e -> infos.put(e.getKey(), MAPPER.convertValue(e.getValue(), EntryInfo.class)));
			infos.forEach(state::setEntryInfo);
		}
		if (node.has("k")) {
			PkSnapshotSet set = new PkSnapshotSet();
			for (JsonNode sn : node.get("k")) {
				PkSnapshot s = new PkSnapshot();
				s.TableName = sn.path("t").asText(null);
				// A snapshot with no "l" counts as loaded, the same default PkSnapshot has. Ids
				// come back as Jackson's plain types, so a numeric id is a Long whatever type it
				// had before.
				s.setLoaded(sn.path("l").asBoolean(true));
				s.Oids = MAPPER.convertValue(sn.get("o"), Object[].class);
				s.Opids = MAPPER.convertValue(sn.get("p"), Object[].class);
				set.Snapshots.add(s);
			}
			state.setPkSnapshotSet(set);
		}
	}

	/**
	 * The checked JsonProcessingException becomes an IllegalArgumentException with the cause
	 * attached, so callers need not handle it.
	 */
	private static String text(JsonNode node) {
		try {
			return MAPPER.writeValueAsString(node);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Malformed text throws IllegalArgumentException here, before any entity is built.
	 */
	private static JsonNode tree(String text) {
		try {
			return MAPPER.readTree(text);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
