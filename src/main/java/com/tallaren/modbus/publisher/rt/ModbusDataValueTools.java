package com.tallaren.modbus.publisher.rt;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.modbus4j.base.ModbusUtils;
import com.serotonin.modbus4j.sero.ShouldNeverHappenException;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Class with tools for Converting Byte Data to and from Data Values for Publishers
 *
 */
public class ModbusDataValueTools {

    /**
     * Method for converting DataValues to short[]
     * @param dataValue - value to convert, null gives an empty array
     * @return short[]
     */
    public static short[] convertToShorts(DataValue dataValue) {

        byte[] bytes;
        // A null value gives zero registers instead of an exception.
        if(dataValue == null) return new short[0];

        switch(dataValue.getDataType()) {
        case DataTypes.ALPHANUMERIC:
            String stringValue = dataValue.getStringValue();
            if(stringValue != null)
                bytes = dataValue.getStringValue().getBytes();
            else
                bytes = new byte[2]; //A single short of 0 value bytes

            // For example, "abc" is 3 bytes, so it becomes 4 bytes with a trailing zero, which is
            // 2 registers.
            if(bytes.length % 2 != 0) {
                //Round up to Register size (registers are 2 bytes)
                bytes = Arrays.copyOf(bytes, bytes.length+1);
            }
            break;
        case DataTypes.BINARY:
            // A binary value takes one register. True sets only the first of its two bytes, and
            // convertToDataValue reads back that same byte.
            bytes = new byte[2];
            if(dataValue.getBooleanValue())
                bytes[0] = (byte)0x01;
            else
                bytes[0] = (byte)0x00;
            break;
        case DataTypes.MULTISTATE:
            // The int fills the first four bytes and the last four stay zero, so a multistate
            // value takes four registers. The reverse conversion reads only the first four bytes.
            bytes = new byte[Long.BYTES];
            ByteBuffer.wrap(bytes).putInt(dataValue.getIntegerValue());
            break;
        case DataTypes.NUMERIC:
            bytes = new byte[Double.BYTES];
            // ByteBuffer writes big-endian, so the most significant bytes of the double land in
            // the first register.
            ByteBuffer.wrap(bytes).putDouble(dataValue.getDoubleValue());
            break;
        default:
            throw new ShouldNeverHappenException("Unsupported Data Type: " + dataValue.getDataType());
        }
        return convertToShorts(bytes);
    }

    /**
     * Helper method for converting byte array to short array
     * @param data
     * @return short[] holding each pair of bytes
     */
    public static short[] convertToShorts(byte[] data){
        // Integer division drops a trailing odd byte. For example, 5 bytes give 2 shorts.
        short[] sdata = new short[data.length/2];
        for(int i=0; i< sdata.length; i++){
            sdata[i] = ModbusUtils.toShort(data[i*2],data[i*2+1]);
        }
        return sdata;
    }


    /**
     * Convert shorts to Data Value 
     * @param shorts
     * @param dataTypeId see DataTypes.java
     * @return DataValue
     */
    public static DataValue convertToDataValue(short[] shorts, int dataTypeId) {
        // Each short is written big-endian, so the first register's high byte becomes bytes[0].
        // This matches the layout built by convertToShorts.
        byte[] bytes = new byte[shorts.length*2];
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        for(short s : shorts) {
            bb.putShort(s);
        }
        DataValue dv;
        
        // Multistate needs at least two registers and numeric at least four. With fewer, the
        // buffer read fails.
        switch(dataTypeId) {
        case DataTypes.ALPHANUMERIC:
            // Zero padding bytes added on the way in stay in the resulting string.
            dv = new AlphanumericValue(new String(bytes));
            break;
        case DataTypes.BINARY:
            // Only the first byte decides the value, and any non-zero value there means true.
            if(bytes[0] == (byte)0x00)
                dv = new BinaryValue(false);
            else
                dv = new BinaryValue(true);
            break;
        case DataTypes.MULTISTATE:
            dv = new MultistateValue(ByteBuffer.wrap(bytes).getInt());
            break;
        case DataTypes.NUMERIC:
            dv = new NumericValue(ByteBuffer.wrap(bytes).getDouble());
            break;
        default:
            throw new ShouldNeverHappenException("Unsupported Data Type: " + dataTypeId);
        
        }
        return dv;
    }
    
}
