/*
 * Maps one published point onto a run of Modbus registers and converts between that point's source
 * value and 16-bit register words in both directions. Reads take the live value from the runtime,
 * or the latest stored value when the point is not running, and encode it with a locator built
 * from the published point's register type, offset, Modbus data type and register count. A write
 * of one word first re-encodes the current value, replaces that word, decodes the whole array back
 * into a value of the point's data type and sets the point with the publisher as the set point
 * source. Type mismatches and unsettable or stopped points raise events on the publisher, and
 * offsetStart and offsetEnd bound which register addresses belong to this point.
 */
package com.tallaren.modbus.publisher.rt;

import com.tallaren.modbus.publisher.vo.ModbusPublishedPointVO;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.rt.publish.PublishedPointRT;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.modbus4j.code.DataType;
import com.serotonin.modbus4j.exception.IllegalDataAddressException;
import com.serotonin.modbus4j.locator.BaseLocator;
import com.serotonin.modbus4j.sero.ShouldNeverHappenException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;

public class ModbusMangoProcessImageDataValue{

    private PublishedPointRT<ModbusPublishedPointVO> rt;
    private int offsetStart;
    private int offsetEnd;
    private ModbusPublisherRT publisher;
    private BaseLocator locator;
    private RoundingMode roundingMode = RoundingMode.HALF_UP;
    
    public ModbusMangoProcessImageDataValue(PublishedPointRT<ModbusPublishedPointVO> rt, ModbusPublisherRT publisher) {
        this.rt = rt;
        this.offsetStart = rt.getVo().getOffset();
        // offsetEnd is inclusive, so offset 100 with a register count of 2 covers registers 100
        // and 101.
        this.offsetEnd = offsetStart + rt.getVo().getRegisterCount() - 1;
        this.publisher = publisher;
        // The locator is built once from the published point's settings, with slave id 0 and bit
        // 0, and does all generic encoding and decoding of register words for this point.
        this.locator = BaseLocator.createLocator(0, rt.getVo().getRegisterType(), rt.getVo().getOffset(), rt.getVo().getModbusDataType(), 0, rt.getVo().getRegisterCount());
       }

  //TODO SAFEGUARD AGAINST RECURSION
    public void setBooleanValue(boolean b, int offset) throws IllegalDataAddressException {
        // Read-only points ignore client writes without raising any event.
        if(rt.getVo().isReadOnly())
            return;
        DataPointRT r = Common.runtimeManager.getDataPoint(rt.getVo().getDataPointId());
        // A point whose data source isn't running can't be set.
        if(r == null){ publisher.raiseDataPointNotSettableEvent(DataPointDao.getInstance().getDataPoint(rt.getVo().getDataPointId()).getExtendedName()); return; }
        // A non-binary point raises a mismatch event and then throws, so the caller receives
        // IllegalDataAddressException instead of a set being made.
        if(r.getDataTypeId() != DataTypes.BINARY){
            publisher.raiseDataTypeMismatchEvent(r.getVO().getExtendedName());
            throw new IllegalDataAddressException();
        }
        // Only a settable point locator is written; otherwise the write is dropped and reported as
        // an event.
        if(r.getVO().getPointLocator().isSettable())
            Common.runtimeManager.setDataPointValue(rt.getVo().getDataPointId(), new BinaryValue(b), publisher);
        else
            publisher.raiseDataPointNotSettableEvent(r.getVO().getExtendedName());
    }
    
    /**
     * Returns null when the point has no value yet, and throws for any point that is not binary.
     */
    public Boolean getBooleanValue(int offset) throws IllegalDataAddressException {
        //Get The PointValue
        PointValueTime pvt;
        int dataType;
        String name;
        DataPointRT r = Common.runtimeManager.getDataPoint(rt.getVo().getDataPointId());
        if (r != null) {
            pvt = r.getPointValue();
            dataType = r.getDataTypeId();
            name = r.getVO().getExtendedName();
        } else {
            // The data source isn't running, so use the latest stored value.
            DataPointVO dpvo = DataPointDao.getInstance().getDataPoint(rt.getVo().getDataPointId());
            // A published point whose source data point no longer exists cannot be read at all.
            if (dpvo == null){
                throw new ShouldNeverHappenException("Modbus published point is running on nonexistent source point: " + rt.getVo().getDataPointId());
            }
            pvt = publisher.pvd.getLatestPointValue(dpvo.getId());
            dataType = dpvo.getPointLocator().getDataTypeId();
            name = dpvo.getExtendedName();
        }
        // The type check runs on both the live and the stored path, so a stopped non-binary point
        // still throws.
        if(dataType != DataTypes.BINARY){
            publisher.raiseDataTypeMismatchEvent(name);
            throw new IllegalDataAddressException();
        }
        return pvt == null? null : pvt.getBooleanValue();
    }
    
    public void setShortValue(short s, int offset)throws IllegalDataAddressException {
        // The read-only check comes before the offset check, so writes to a read-only point return
        // quietly at any offset.
        if(rt.getVo().isReadOnly())
            return;
        DataPointRT r = Common.runtimeManager.getDataPoint(rt.getVo().getDataPointId());
        DataValue value = null;
        if(offset > offsetEnd || offset < offsetStart)
            throw new IllegalDataAddressException();
        if(r == null){ publisher.raiseDataPointNotSettableEvent(DataPointDao.getInstance().getDataPoint(rt.getVo().getDataPointId()).getExtendedName()); return; }
        // Index of the written word within this point's words, e.g. offsetStart 100 and offset 101
        // give pos 1.
        int pos = offset - offsetStart;
        PointValueTime pvt = r.getPointValue();
        short[] vArray;
        // With no current value the point's other words are zero, so pos 1 of two gives {0, s}.
        if(pvt == null || pvt.getValue() == null)
            vArray = new short[rt.getVo().getRegisterCount()];
        // Numbers are scaled up as getShortValue encodes them, so the other words match what a
        // client reads.
        else if(r.getDataTypeId() == DataTypes.NUMERIC && rt.getVo().getModbusDataType() != DataType.EIGHT_BYTE_FLOAT
                && rt.getVo().getDecimalPlaces() > 0)
            vArray = locator.valueToShorts(pvt.getDoubleValue() * Math.pow(10, rt.getVo().getDecimalPlaces()));
        else
            vArray = locator.valueToShorts(pvt.getValue().getObjectValue());
        // Only the addressed word changes; the others keep the current encoding so a
        // multi-register value can be written one register at a time.
        vArray[pos] = s;
        
        // ByteBuffer writes big-endian, so bytes[0] and bytes[1] are the high and low byte of the
        // first word.
        byte[] bytes = new byte[vArray.length * 2];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        for (short val : vArray) {
            buffer.putShort(val);
        }
        // The rebuilt bytes are decoded by the source point's data type, and for numbers also by
        // the published Modbus data type.
        switch(r.getDataTypeId()){
            case DataTypes.BINARY:
                // Any set bit of the first register means true, so 0x0001 (as a client reads a
                // true point) and 0x0100 both write true.
                if(bytes[0] == 0 && bytes[1] == 0)
                    value = new BinaryValue(false);
                else
                    value = new BinaryValue(true);
                break;
            case DataTypes.MULTISTATE:
                // The locator decodes the words as the point's Modbus data type, the reverse of
                // getShortValue, so one register or two both work.
                int intVal = ((Number) locator.bytesToValueRealOffset(bytes, 0)).intValue();
                value = new MultistateValue(intVal);
                break;
            case DataTypes.NUMERIC:
                switch(rt.getVo().getModbusDataType()){
                    case DataType.TWO_BYTE_INT_SIGNED: case DataType.TWO_BYTE_INT_UNSIGNED: 
                        // Only the first register is read, as a signed or unsigned 16-bit word.
                        double tbVal = ByteBuffer.wrap(bytes).getShort();
                        if(rt.getVo().getModbusDataType() == DataType.TWO_BYTE_INT_UNSIGNED)
                            tbVal = (int) tbVal & 0xffff;
                        // Undoes the scaling of getShortValue, e.g. word 1234 with 2 decimal
                        // places sets 12.34; with 0 places the value is unchanged.
                        tbVal = tbVal / Math.pow(10, rt.getVo().getDecimalPlaces());
                        value = new NumericValue(tbVal);
                        break;
                    case DataType.FOUR_BYTE_INT_UNSIGNED: 
                        // The first two registers form a big-endian 32-bit value; widening to long
                        // before shifting keeps it positive, so bytes FF FF FF FF give 4294967295.
                        Long fbVal = new Long((long) (0xff & bytes[0]) << 24
                                | (long) (0xff & bytes[1]) << 16
                                | (long) (0xff & bytes[2]) << 8
                                | (long) (0xff & bytes[3]));
                        double fbdVal = fbVal;
                        fbdVal = fbdVal / Math.pow(10, rt.getVo().getDecimalPlaces());
                        value = new NumericValue(fbdVal);
                        break;
                    case DataType.FOUR_BYTE_INT_SIGNED:
                        // Built in an int, so the top bit is the sign and bytes FF FF FF FF give
                        // -1.
                        Integer fbsIVal = new Integer((0xff & bytes[0]) << 24
                                | (0xff & bytes[1]) << 16
                                | (0xff & bytes[2]) << 8
                                | (0xff & bytes[3]));
                        double fbsdVal = fbsIVal;
                        fbsdVal = fbsdVal / Math.pow(10, rt.getVo().getDecimalPlaces());
                        value = new NumericValue(fbsdVal);
                        break;
                    case DataType.FOUR_BYTE_FLOAT:
                        float fbFVal = Float.intBitsToFloat((0xff & bytes[0]) << 24
                                | (0xff & bytes[1]) << 16
                                | (0xff & bytes[2]) << 8
                                | (0xff & bytes[3]));
                        // The float bits are divided by ten to the decimal places, matching the
                        // scaling used when the value is read.
                        if(rt.getVo().getDecimalPlaces() > 0)
                            fbFVal = fbFVal / (float) Math.pow(10, rt.getVo().getDecimalPlaces());
                        value = new NumericValue(fbFVal);
                        break;
                    case DataType.EIGHT_BYTE_INT_SIGNED: case DataType.EIGHT_BYTE_INT_UNSIGNED: 
                        // The first four registers are read as one big-endian signed long, for
                        // both eight-byte integer types.
                        double ebVal = ByteBuffer.wrap(bytes).getLong();
                        ebVal = ebVal / Math.pow(10, rt.getVo().getDecimalPlaces());
                        value = new NumericValue(ebVal);
                        break;
                    case DataType.EIGHT_BYTE_FLOAT:
                        // Eight-byte floats carry no decimal scaling in either direction.
                        value = new NumericValue(ByteBuffer.wrap(bytes).getDouble());
                        break;
                    default:
                        throw new ShouldNeverHappenException("Unsupported Modbus Data Type: " + rt.getVo().getModbusDataType());
                }
                break;
            case DataTypes.ALPHANUMERIC: 
                // The locator turns the bytes back into a string under the point's Modbus data
                // type.
                String val = (String) locator.bytesToValueRealOffset(bytes, 0);
                value = new AlphanumericValue(val);
                break;
            default:
                throw new ShouldNeverHappenException("Unsupported Data Type: "+ r.getDataTypeId());
        }
        // A value is built before this check, so an unsettable point still throws on a type it
        // cannot decode.
        if(r.getVO().getPointLocator().isSettable())
            Common.runtimeManager.setDataPointValue(rt.getVo().getDataPointId(), value, publisher);
        else
            publisher.raiseDataPointNotSettableEvent(r.getVO().getExtendedName());
    }

    /**
     * Returns the single word at offset from this point's current value as encoded for Modbus
     * clients.
     */
    public short getShortValue(int offset)throws IllegalDataAddressException {
        DataPointRT r = Common.runtimeManager.getDataPoint(rt.getVo().getDataPointId());

        // The range check comes first, so an out-of-range offset throws even when the point has no
        // value.
        if(offset > offsetEnd || offset < offsetStart){
            throw new IllegalDataAddressException();
        }
        //Get The PointValue
        PointValueTime pvt;
        int dataType;
        // A running point gives its current value; otherwise the latest value stored in the
        // database is used.
        if (r != null) {
            pvt = r.getPointValue();
            dataType = r.getDataTypeId();
        } else {
            // The data source isn't running, so use the latest stored value.
            DataPointVO dpvo = DataPointDao.getInstance().getDataPoint(rt.getVo().getDataPointId());
            if (dpvo == null)
                throw new ShouldNeverHappenException(
                        "Modbus published point is running on nonexistent source point: " + rt.getVo().getDataPointId());
            pvt = publisher.pvd.getLatestPointValue(dpvo.getId());
            dataType = dpvo.getPointLocator().getDataTypeId();
        }
        //Translate into a short[] for clients to read
        int pos = offset - offsetStart;
        short[] vArray;
        // With no value, every register of the point reads as 0.
        if(pvt == null || pvt.getValue() == null){
            return 0;
        }
        // Binary, multistate and alphanumeric values go to the locator as they are; only numbers
        // get decimal scaling.
        switch(dataType){
            case DataTypes.BINARY:
            case DataTypes.MULTISTATE:
            case DataTypes.ALPHANUMERIC: 
                vArray = locator.valueToShorts(pvt.getValue().getObjectValue());
                break;
            case DataTypes.NUMERIC:
                switch(rt.getVo().getModbusDataType()){
                    case DataType.TWO_BYTE_INT_SIGNED: case DataType.TWO_BYTE_INT_UNSIGNED: 
                        Double tbD = pvt.getDoubleValue();
                        // Decimal places turn the value into a scaled integer, e.g. 12.34 with 2
                        // places is passed as 1234.0.
                        if(rt.getVo().getDecimalPlaces() > 0)
                            tbD = tbD * Math.pow(10, rt.getVo().getDecimalPlaces());
                        vArray = locator.valueToShorts(tbD);
                        break;
                    case DataType.FOUR_BYTE_INT_SIGNED: case DataType.FOUR_BYTE_INT_UNSIGNED: 
                        Double fbD = pvt.getDoubleValue();
                        if(rt.getVo().getDecimalPlaces() > 0)
                            fbD = fbD * Math.pow(10, rt.getVo().getDecimalPlaces());
                        vArray = locator.valueToShorts(fbD);
                        break;
                    case DataType.FOUR_BYTE_FLOAT:
                        Double fbF = pvt.getDoubleValue();
                        if(rt.getVo().getDecimalPlaces() > 0)
                            fbF = fbF * Math.pow(10, rt.getVo().getDecimalPlaces());
                        vArray = locator.valueToShorts(fbF);
                        break;

                    case DataType.EIGHT_BYTE_INT_SIGNED: case DataType.EIGHT_BYTE_INT_UNSIGNED: 
                        Double ebD = pvt.getDoubleValue();
                        if(rt.getVo().getDecimalPlaces() > 0)
                            ebD = ebD * Math.pow(10, rt.getVo().getDecimalPlaces());
                        vArray = locator.valueToShorts(ebD);
                        break;
                    case DataType.EIGHT_BYTE_FLOAT:
                        // Eight-byte floats are encoded unscaled, in step with the decode in
                        // setShortValue.
                        vArray = locator.valueToShorts(pvt.getValue().getObjectValue());
                        break;
                    default:
                        throw new ShouldNeverHappenException("Unsupported Modbus Data Type: " + rt.getVo().getModbusDataType());
                }
                break;
            default:
                throw new ShouldNeverHappenException("Unsupported Data Type: "+ dataType);
        }
        
        // Words past the end of the encoded array read as 0.
        if(pos > vArray.length - 1)
            return 0;
        else
            return vArray[pos];
    }
 
    public boolean offsetWithinRange(int offset){
        // VARCHAR points accept every offset at or above their start, with no upper bound; other
        // types use the inclusive offsetStart to offsetEnd range.
        if(rt.getVo().getModbusDataType() == DataType.VARCHAR)
            return offset >= offsetStart ? true : false;
        if(offset >= offsetStart && offset <= offsetEnd)
            return true;
        else
            return false;
    }
    
    @Override
    public boolean equals(Object that){
        ModbusMangoProcessImageDataValue thatCast = (ModbusMangoProcessImageDataValue) that;
        if(rt.getVo().getDataPointId() == thatCast.rt.getVo().getDataPointId()){
            if(rt.getVo().getModbusDataType() == thatCast.rt.getVo().getModbusDataType()){
                if(rt.getVo().getOffset() == thatCast.rt.getVo().getOffset())
                    return true;
                else return false;
            }
            else return false;
        }
        else return false;
        
    }
    

    private short toShort(Number value) {
        return (short) toInt(value);
    }

    private int toInt(Number value) {
        // Check for non-integral types.
        if (value instanceof Double)
            return new BigDecimal(value.doubleValue()).setScale(0, roundingMode).intValue();
        if (value instanceof Float)
            return new BigDecimal(value.floatValue()).setScale(0, roundingMode).intValue();
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).setScale(0, roundingMode).intValue();
        // This must be an integral type, so don't worry about rounding.
        return value.intValue();
    }
}
