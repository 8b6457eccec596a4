/*
 * Serves Modbus reads and writes for one slave id from four lists: coils, inputs, holding
 * registers and input registers. Each list holds wrappers built from a published point and its
 * publisher. addPoint and removePoint choose the list by the point's register type. Every access
 * scans the chosen list for the first wrapper whose range covers the offset. Reads of an uncovered
 * offset return false or 0, unless strictAddressing is on, in which case they throw
 * IllegalDataAddressException. write methods throw that checked exception for an uncovered offset.
 * set methods, whose signatures declare no checked exception, throw ShouldNeverHappenException
 * instead.
 */
package com.tallaren.modbus.publisher.rt;

import com.tallaren.modbus.publisher.vo.ModbusPublishedPointVO;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.publish.PublishQueueEntry;
import com.serotonin.m2m2.rt.publish.PublishedPointRT;
import com.serotonin.modbus4j.ProcessImage;
import com.serotonin.modbus4j.code.RegisterRange;
import com.serotonin.modbus4j.exception.IllegalDataAddressException;
import com.serotonin.modbus4j.sero.ShouldNeverHappenException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Modbus4J ProcessImage needed to read/write data to our Publisher
 *
 */
public class ModbusMangoProcessImage implements ProcessImage{

	private final Log LOG = LogFactory.getLog(ModbusMangoProcessImage.class);
	
	private final int slaveId;
	/**
	 * Only the get methods consult this flag; the write and set methods reject uncovered offsets
	 * whatever its value.
	 */
	private final boolean strictAddressing;
	/**
	 * These lists are package-private and kept in insertion order; if two entries cover the same
	 * offset, the one added first answers.
	 */
	List<ModbusMangoProcessImageDataValue> coils;
	List<ModbusMangoProcessImageDataValue> inputs;
	List<ModbusMangoProcessImageDataValue> holdingRegisters;
	List<ModbusMangoProcessImageDataValue> inputRegisters;
	
	/**
	 * All four lists start empty, so until points are added every read follows the
	 * strictAddressing rule.
	 */
	public ModbusMangoProcessImage(int slaveId, boolean strictAddressing){
		this.slaveId = slaveId;
		this.strictAddressing = strictAddressing;
		coils = new ArrayList<ModbusMangoProcessImageDataValue>();
		inputs = new ArrayList<ModbusMangoProcessImageDataValue>();
		holdingRegisters = new ArrayList<ModbusMangoProcessImageDataValue>();
		inputRegisters = new ArrayList<ModbusMangoProcessImageDataValue>();
		
	}
	
	public int getSlaveId(){
		return slaveId;
	}
	
	@Override
	public boolean getCoil(int offset) throws IllegalDataAddressException {
		ModbusMangoProcessImageDataValue dataValue = this.getDataValue(offset, this.coils);
		if(dataValue != null){
			// The offset is passed on so the entry can resolve the position within its own range.
			return dataValue.getBooleanValue(offset);
		}else if(!this.strictAddressing){
			// With strictAddressing off, an unmapped coil reads as false instead of failing the
			// request.
			return false;
		}else{
			LOG.debug("Illegal Address Exception getting coil, offset of " + offset);
			throw new IllegalDataAddressException();
		}
		
	}

	@Override
	public void setCoil(int offset, boolean value) {
		// setCoil cannot throw the checked address exception, so an address error from the entry
		// is rethrown as unchecked.
		ModbusMangoProcessImageDataValue dataValue = this.getDataValue(offset, this.coils);
		if(dataValue != null){
			try {
				dataValue.setBooleanValue(value, offset);
			} catch (IllegalDataAddressException e) {
				LOG.debug("Illegal Address Exception setting coil, offset of " + offset);
				throw new ShouldNeverHappenException("Illegal Address Exception setting coil, offset of " + offset);
			}
		}else{
			LOG.info("Published Point for this coil doesn't exist at offset" + offset);
			throw new ShouldNeverHappenException("Published Point for this coil doesn't exist");
		}
	}

	@Override
	public void writeCoil(int offset, boolean value)
			throws IllegalDataAddressException {
		// A write to a coil with no entry is refused with an address error, even when
		// strictAddressing is off.
		ModbusMangoProcessImageDataValue dataValue = this.getDataValue(offset, this.coils);
		if(dataValue != null){
			dataValue.setBooleanValue(value, offset);
		}else{
			LOG.debug("Illegal Address Exception writing coil, offset of " + offset);
			throw new IllegalDataAddressException();
		}
	}

	@Override
	public boolean getInput(int offset) throws IllegalDataAddressException {
		// Discrete inputs use the same lookup and rules as coils, but against the inputs list.
		ModbusMangoProcessImageDataValue dataValue = this.getDataValue(offset, this.inputs);
		if(dataValue != null){
			return dataValue.getBooleanValue(offset);
		}else if(!this.strictAddressing){
			return false;
		}else{
			LOG.debug("Illegal Address Exception getting input, offset of " + offset);
			throw new IllegalDataAddressException();
		}
	}

	@Override
	public void setInput(int offset, boolean value) {
		// As with setCoil, both a missing entry and an address error from the entry end in
		// ShouldNeverHappenException.
		ModbusMangoProcessImageDataValue dataValue = this.getDataValue(offset, this.inputs);
		if(dataValue != null){
			try {
				dataValue.setBooleanValue(value, offset);
			} catch (IllegalDataAddressException e) {
				LOG.debug("Illegal Address Exception setting input, offset of " + offset);
				throw new ShouldNeverHappenException("Published Point for this range doesn't exist");
			}
		}else{
			LOG.info("Published Point for this input doesn't exist at offset" + offset);
			throw new ShouldNeverHappenException("Published Point for this range doesn't exist");
		}
	}

	@Override
	public short getHoldingRegister(int offset) throws IllegalDataAddressException {
		ModbusMangoProcessImageDataValue dataValue = this.getDataValue(offset, this.holdingRegisters);
		if(dataValue != null){
			// A multi-register value answers one 16-bit word per offset, chosen by the entry from
			// the offset.
			return dataValue.getShortValue(offset);
		}else if(!this.strictAddressing){
			// For example, with strictAddressing off, reading holding register 100 when no entry
			// covers 100 returns 0.
			return 0;
		}else{
			LOG.debug("Illegal Address Exception reading holding register, offset of " + offset);
			throw new IllegalDataAddressException();
		}
	}

	@Override
    public void setHoldingRegister(int offset, short value) {
		ModbusMangoProcessImageDataValue dataValue = this.getDataValue(offset, this.holdingRegisters);
		if(dataValue != null){
			try {
				dataValue.setShortValue(value, offset);
			} catch (IllegalDataAddressException e) {
				LOG.debug("Illegal Address Exception setting holding register, offset of " + offset);
				throw new ShouldNeverHappenException("Illegal Address Exception setting holding register, offset of " + offset);
			}
		}else{
			LOG.info("Published Point for this holding register doesn't exist at offset" + offset);
			throw new ShouldNeverHappenException("Published Point for this holding register doesn't exist at offset" + offset);
		}
	}

	@Override
	public void writeHoldingRegister(int offset, short value)
			throws IllegalDataAddressException {
		// A master's write reaches the entry only if some entry's range covers the offset;
		// otherwise it fails with IllegalDataAddressException.
		ModbusMangoProcessImageDataValue dataValue = this.getDataValue(offset, this.holdingRegisters);
		if(dataValue != null){
			dataValue.setShortValue(value, offset);
		}else{
			LOG.debug("Illegal Address Exception writing holding register, offset of " + offset);
			throw new IllegalDataAddressException();
		}
	}

	@Override
	public short getInputRegister(int offset) throws IllegalDataAddressException {
		// Input registers mirror holding registers: the same lookup, 0 on a miss when addressing
		// is not strict, and an exception otherwise.
		ModbusMangoProcessImageDataValue dataValue = this.getDataValue(offset, this.inputRegisters);
		if(dataValue != null){
			return dataValue.getShortValue(offset);
		}else if(!this.strictAddressing){
			return 0;
		}else{
			LOG.debug("Illegal Address Exception reading input register, offset of " + offset);
			throw new IllegalDataAddressException();
		}
	}

	@Override
	public void setInputRegister(int offset, short value) {
		// An input register with no entry logs at debug level, unlike the info level the other set
		// methods use, before throwing.
		ModbusMangoProcessImageDataValue dataValue = this.getDataValue(offset, this.inputRegisters);
		if(dataValue != null){
			try {
				dataValue.setShortValue(value, offset);
			} catch (IllegalDataAddressException e) {
				LOG.debug("Illegal Address Exception setting input register, offset of " + offset);
				throw new ShouldNeverHappenException("Published Point for this range doesn't exist");
			}
		}else{
			LOG.debug("Published Point for this input register doesn't exist at offset" + offset);
			throw new ShouldNeverHappenException("Published Point for this input register doesn't exist at offset" + offset);
		}
	}

	@Override
	public byte getExceptionStatus() {
		// Always reports an exception status of 0.
		return 0;
	}

	@Override
	public byte[] getReportSlaveIdData() {
		// Returns null for the report slave id data.
		return null;
	}

	/**
	 * Lookup the ModbusMangoProcessImageDataValue for the given offset
	 *  according to the List of ModbusMangoProcessImageDataValue given
	 * @param offset
	 * @param list
	 * @return the value covering the offset, or null if none does
	 */
	private ModbusMangoProcessImageDataValue getDataValue(int offset, List<ModbusMangoProcessImageDataValue> list){
		// The scan is linear in the list size and stops at the first entry whose offsetWithinRange
		// is true.
		for(ModbusMangoProcessImageDataValue value : list){
			if(value.offsetWithinRange(offset))
				return value;
		}
		return null;
	}

	public void updateValue(PublishQueueEntry<ModbusPublishedPointVO, PointValueTime> entry){
	}
	
	/**
	 * Removal builds a new wrapper and relies on its equality with the stored one. List.remove
	 * takes out at most the first matching entry.
	 */
	public void removePoint(PublishedPointRT<ModbusPublishedPointVO> rt, ModbusPublisherRT publisher){
		switch(rt.getVo().getRegisterType()){
		case RegisterRange.COIL_STATUS:
	        this.coils.remove(new ModbusMangoProcessImageDataValue(rt, publisher));
	        break;
    	case RegisterRange.INPUT_STATUS:
    		this.inputs.remove(new ModbusMangoProcessImageDataValue(rt, publisher));
    		break;
    	case RegisterRange.HOLDING_REGISTER:
    		this.holdingRegisters.remove(new ModbusMangoProcessImageDataValue(rt, publisher));
    		break;
    	case RegisterRange.INPUT_REGISTER:
    		this.inputRegisters.remove(new ModbusMangoProcessImageDataValue(rt, publisher));
    		break;
    	default :
    		// A register type outside the four Modbus ranges is rejected with an unchecked
    		// exception.
    		throw new ShouldNeverHappenException("Unsupported Regsiter Type: " + rt.getVo().getRegisterType());
		}
	}
	
	/**
	 * No duplicate check is made, so adding the same point twice leaves two entries, and lookups
	 * see only the first.
	 */
	public void addPoint(PublishedPointRT<ModbusPublishedPointVO> rt, ModbusPublisherRT publisher){
		switch(rt.getVo().getRegisterType()){
		case RegisterRange.COIL_STATUS:
	        this.coils.add(new ModbusMangoProcessImageDataValue(rt, publisher));
	        break;
    	case RegisterRange.INPUT_STATUS:
    		this.inputs.add(new ModbusMangoProcessImageDataValue(rt, publisher));
    		break;
    	case RegisterRange.HOLDING_REGISTER:
    		this.holdingRegisters.add(new ModbusMangoProcessImageDataValue(rt, publisher));
    		break;
    	case RegisterRange.INPUT_REGISTER:
    		this.inputRegisters.add(new ModbusMangoProcessImageDataValue(rt, publisher));
    		break;
    	default :
    		throw new ShouldNeverHappenException("Unsupported Regsiter Type: " + rt.getVo().getRegisterType());
		}

	}
    
}
