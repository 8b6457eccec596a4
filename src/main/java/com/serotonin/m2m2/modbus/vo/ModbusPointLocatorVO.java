/*
 * Describes where one point lives on a Modbus slave and how its registers decode into a value.
 * validate checks the settings against each other, and the private helpers isBitRange, isString
 * and registers drive both validation and getDataTypeId, while isSettable combines the user's
 * override with the table. setProperties fills fields from an import map through the name tables
 * RANGE_CODES and MODBUS_DATA_TYPE_CODES, and the audit methods turn ids back into those names.
 * Serialization writes a version and the ten fields in a fixed order that readObject mirrors.
 */
package com.serotonin.m2m2.modbus.vo;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataSource.LocatorRT;
import com.serotonin.m2m2.rt.dataSource.PointLocatorRT;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.util.MapWrap;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;
import com.serotonin.modbus4j.code.DataType;
import com.serotonin.modbus4j.code.RegisterRange;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Locates a point on a Modbus slave: slave id, table (range), offset and the value's encoding. Numeric values
 * are scaled as raw * multiplier + additive.
 */
public class ModbusPointLocatorVO extends PointLocatorVO {
    private static final long serialVersionUID = -1;
    private static final int version = 1;

    /** The register tables by name. */
    public static final ExportCodes RANGE_CODES = new ExportCodes();
    /** The value encodings by name. */
    public static final ExportCodes MODBUS_DATA_TYPE_CODES = new ExportCodes();

    static {
        // Fills both name tables once at class load, mapping modbus4j ids to the names used in
        // import maps, validation and audit messages; a type missing here fails the isValidId
        // check in validate.
        RANGE_CODES.addElement(RegisterRange.COIL_STATUS, "COIL_STATUS");
        RANGE_CODES.addElement(RegisterRange.INPUT_STATUS, "INPUT_STATUS");
        RANGE_CODES.addElement(RegisterRange.HOLDING_REGISTER, "HOLDING_REGISTER");
        RANGE_CODES.addElement(RegisterRange.INPUT_REGISTER, "INPUT_REGISTER");

        MODBUS_DATA_TYPE_CODES.addElement(DataType.BINARY, "BINARY");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.TWO_BYTE_INT_UNSIGNED, "TWO_BYTE_INT_UNSIGNED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.TWO_BYTE_INT_SIGNED, "TWO_BYTE_INT_SIGNED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.FOUR_BYTE_INT_UNSIGNED, "FOUR_BYTE_INT_UNSIGNED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.FOUR_BYTE_INT_SIGNED, "FOUR_BYTE_INT_SIGNED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.FOUR_BYTE_INT_UNSIGNED_SWAPPED, "FOUR_BYTE_INT_UNSIGNED_SWAPPED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.FOUR_BYTE_INT_SIGNED_SWAPPED, "FOUR_BYTE_INT_SIGNED_SWAPPED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.FOUR_BYTE_FLOAT, "FOUR_BYTE_FLOAT");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.FOUR_BYTE_FLOAT_SWAPPED, "FOUR_BYTE_FLOAT_SWAPPED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.EIGHT_BYTE_INT_UNSIGNED, "EIGHT_BYTE_INT_UNSIGNED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.EIGHT_BYTE_INT_SIGNED, "EIGHT_BYTE_INT_SIGNED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.EIGHT_BYTE_INT_UNSIGNED_SWAPPED, "EIGHT_BYTE_INT_UNSIGNED_SWAPPED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.EIGHT_BYTE_INT_SIGNED_SWAPPED, "EIGHT_BYTE_INT_SIGNED_SWAPPED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.EIGHT_BYTE_FLOAT, "EIGHT_BYTE_FLOAT");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.EIGHT_BYTE_FLOAT_SWAPPED, "EIGHT_BYTE_FLOAT_SWAPPED");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.TWO_BYTE_BCD, "TWO_BYTE_BCD");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.FOUR_BYTE_BCD, "FOUR_BYTE_BCD");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.CHAR, "CHAR");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.VARCHAR, "VARCHAR");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.FOUR_BYTE_MOD_10K, "FOUR_BYTE_MOD_10K");
        MODBUS_DATA_TYPE_CODES.addElement(DataType.FOUR_BYTE_MOD_10K_SWAPPED, "FOUR_BYTE_MOD_10K_SWAPPED");
    }

    /**
     * The range 0 to 255 is enforced by validate, not by the setter.
     */
    private int slaveId = 1;
    /**
     * Holds a modbus4j RegisterRange id, which decides whether the point is a single bit, whether
     * it can be set, and how offset is bounded.
     */
    private int range = RegisterRange.HOLDING_REGISTER;
    private int offset;
    /**
     * A modbus4j DataType id; when range is a bit table it does not affect the data type, since
     * getDataTypeId then always gives BINARY.
     */
    private int modbusDataType = DataType.TWO_BYTE_INT_UNSIGNED;
    /** The bit of a register, for BINARY in the register tables. */
    private int bit;
    /** Registers a CHAR or VARCHAR value takes. */
    private int registerCount;
    /**
     * A charset name, resolved by Charset.forName in validate; only the name is stored.
     */
    private String charset = "ASCII";
    /** Lets the point be set; only coils and holding registers can be. */
    private boolean settableOverride;
    /**
     * With the defaults of 1 and 0, raw * multiplier + additive returns the raw value unchanged;
     * for example raw 250 with multiplier 0.1 and additive -5 gives 20.
     */
    private double multiplier = 1;
    private double additive;

    @Override
    public void validate(ProcessResult response) {
        // Each check adds its own message and validation continues, so one call reports every bad
        // field at once.
        if (slaveId < 0 || slaveId > 255)
            response.addContextualMessage("slaveId", "validate.invalidValue");
        if (!RANGE_CODES.isValidId(range))
            response.addContextualMessage("range", "validate.invalidValue");
        // The offset check needs a known data type to count registers, hence the else-if. A point
        // must fit inside the 65536 addresses: bit tables use one address, register tables use the
        // type's register count, at least 1 so a zero registerCount still counts as one. For
        // example a four-byte float, two 16-bit registers, at holding register 65534 ends at 65536
        // and passes, while at 65535 it would need 65537 and fails.
        if (!MODBUS_DATA_TYPE_CODES.isValidId(modbusDataType))
            response.addContextualMessage("modbusDataType", "validate.invalidValue");
        else if (offset < 0 || offset + (isBitRange() ? 1 : Math.max(1, registers())) > 65536)
            response.addContextualMessage("offset", "validate.invalidValue");
        // A bit index only matters when a BINARY value is read from a 16-bit register, so 0 to 15
        // is checked only there; coil and input status points skip it.
        if (!isBitRange() && modbusDataType == DataType.BINARY && (bit < 0 || bit > 15))
            response.addContextualMessage("bit", "validate.invalidValue");
        // String types need at least one register in a register table; in bit tables registerCount
        // plays no part in the offset check, so it is not checked.
        if (!isBitRange() && isString() && registerCount < 1)
            response.addContextualMessage("registerCount", "validate.invalidValue");
        // Charset.forName throws IllegalArgumentException or one of its subclasses for a null,
        // malformed or unsupported name, so one catch covers all three.
        try {
            Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            response.addContextualMessage("charset", "validate.invalidCharset");
        }
    }

    private boolean isBitRange() {
        return range == RegisterRange.COIL_STATUS || range == RegisterRange.INPUT_STATUS;
    }

    private boolean isString() {
        return modbusDataType == DataType.CHAR || modbusDataType == DataType.VARCHAR;
    }

    private int registers() {
        // String types take as many registers as registerCount says; every other type takes the
        // fixed count modbus4j gives for it.
        return isString() ? registerCount : DataType.getRegisterCount(modbusDataType);
    }

    @Override
    public int getDataTypeId() {
        // The table wins over the data type: any point in a bit table is binary, whatever
        // modbusDataType holds.
        if (isBitRange() || modbusDataType == DataType.BINARY)
            return DataTypes.BINARY;
        if (isString())
            return DataTypes.ALPHANUMERIC;
        return DataTypes.NUMERIC;
    }

    @Override
    public boolean isSettable() {
        // Both must hold: with the override off nothing is settable, and input status or input
        // register points stay unsettable even with it on.
        return settableOverride && (range == RegisterRange.COIL_STATUS || range == RegisterRange.HOLDING_REGISTER);
    }

    @Override
    public LocatorRT createRuntime() {
        return new PointLocatorRT<>(this);
    }

    @Override
    public void setProperties(MapWrap values) {
        // Only keys present in the map change a field; missing keys keep the current values, so a
        // partial map updates just those settings.
        if (values.containsKey("slaveId"))
            slaveId = values.getInt("slaveId");
        // Range and data type arrive as names and are turned into ids through the code tables;
        // validate then checks the resulting ids.
        if (values.containsKey("range"))
            range = RANGE_CODES.getId(values.getString("range"));
        if (values.containsKey("offset"))
            offset = values.getInt("offset");
        if (values.containsKey("modbusDataType"))
            modbusDataType = MODBUS_DATA_TYPE_CODES.getId(values.getString("modbusDataType"));
        if (values.containsKey("bit"))
            bit = values.getInt("bit");
        if (values.containsKey("registerCount"))
            registerCount = values.getInt("registerCount");
        if (values.containsKey("charset"))
            charset = values.getString("charset");
        if (values.containsKey("settableOverride"))
            settableOverride = values.getBoolean("settableOverride");
        // Multiplier and additive are read as strings and parsed, so a non-numeric value throws
        // NumberFormatException after the earlier keys have already been applied.
        if (values.containsKey("multiplier"))
            multiplier = Double.parseDouble(values.getString("multiplier"));
        if (values.containsKey("additive"))
            additive = Double.parseDouble(values.getString("additive"));
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        return new TranslatableMessage("dsEdit.modbus.dpconn", slaveId, RANGE_CODES.getCode(range), offset);
    }

    @Override
    public String getTypeKey() {
        return "dsEdit.modbus.pointLocator";
    }

    /*
     * PointLocatorVO implements ChangeComparableObject raw, so these take the raw List.
     */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void addProperties(List list) {
        // Range and data type are listed by name so audit messages stay readable; the order
        // matches addPropertyChanges and the serialized stream.
        list.add(new TranslatableMessage("common.property", "slaveId", slaveId));
        list.add(new TranslatableMessage("common.property", "range", RANGE_CODES.getCode(range)));
        list.add(new TranslatableMessage("common.property", "offset", offset));
        list.add(new TranslatableMessage("common.property", "modbusDataType", MODBUS_DATA_TYPE_CODES.getCode(modbusDataType)));
        list.add(new TranslatableMessage("common.property", "bit", bit));
        list.add(new TranslatableMessage("common.property", "registerCount", registerCount));
        list.add(new TranslatableMessage("common.property", "charset", charset));
        list.add(new TranslatableMessage("common.property", "settableOverride", settableOverride));
        list.add(new TranslatableMessage("common.property", "multiplier", multiplier));
        list.add(new TranslatableMessage("common.property", "additive", additive));
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void addPropertyChanges(List list, Object o) {
        // The cast assumes the other object is also a ModbusPointLocatorVO; any other type throws
        // ClassCastException.
        ModbusPointLocatorVO from = (ModbusPointLocatorVO) o;
        DataSourceVO.changed(list, "slaveId", from.slaveId, slaveId);
        // Compares names rather than ids, so the change message shows names on both sides.
        DataSourceVO.changed(list, "range", RANGE_CODES.getCode(from.range), RANGE_CODES.getCode(range));
        DataSourceVO.changed(list, "offset", from.offset, offset);
        DataSourceVO.changed(list, "modbusDataType", MODBUS_DATA_TYPE_CODES.getCode(from.modbusDataType),
                MODBUS_DATA_TYPE_CODES.getCode(modbusDataType));
        DataSourceVO.changed(list, "bit", from.bit, bit);
        DataSourceVO.changed(list, "registerCount", from.registerCount, registerCount);
        DataSourceVO.changed(list, "charset", from.charset, charset);
        DataSourceVO.changed(list, "settableOverride", from.settableOverride, settableOverride);
        DataSourceVO.changed(list, "multiplier", from.multiplier, multiplier);
        DataSourceVO.changed(list, "additive", from.additive, additive);
    }

    public int getSlaveId() {
        return slaveId;
    }

    public void setSlaveId(int slaveId) {
        this.slaveId = slaveId;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getModbusDataType() {
        return modbusDataType;
    }

    public void setModbusDataType(int modbusDataType) {
        this.modbusDataType = modbusDataType;
    }

    public int getBit() {
        return bit;
    }

    public void setBit(int bit) {
        this.bit = bit;
    }

    public int getRegisterCount() {
        return registerCount;
    }

    public void setRegisterCount(int registerCount) {
        this.registerCount = registerCount;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isSettableOverride() {
        return settableOverride;
    }

    public void setSettableOverride(boolean settableOverride) {
        this.settableOverride = settableOverride;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public double getAdditive() {
        return additive;
    }

    public void setAdditive(double additive) {
        this.additive = additive;
    }

    //
    // Serialization
    //
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Fields are written without names, so readObject must read them in exactly this order and
        // with matching primitive types.
        out.writeInt(version);
        out.writeInt(slaveId);
        out.writeInt(range);
        out.writeInt(offset);
        out.writeInt(modbusDataType);
        out.writeInt(bit);
        out.writeInt(registerCount);
        out.writeObject(charset);
        out.writeBoolean(settableOverride);
        out.writeDouble(multiplier);
        out.writeDouble(additive);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int ver = in.readInt();
        // For any other version nothing is read; field initializers do not run on deserialization,
        // so slaveId, multiplier and the rest stay 0 and charset null.
        if (ver == 1) {
            slaveId = in.readInt();
            range = in.readInt();
            offset = in.readInt();
            modbusDataType = in.readInt();
            bit = in.readInt();
            registerCount = in.readInt();
            charset = (String) in.readObject();
            settableOverride = in.readBoolean();
            multiplier = in.readDouble();
            additive = in.readDouble();
        }
    }
}
