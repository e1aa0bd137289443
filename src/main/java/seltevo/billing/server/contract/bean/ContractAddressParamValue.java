/*
 * Carries one address value of a contract parameter: the contract id inherited from ContractId,
 * the parameter id, and the house id with flat, room, pod and floor. It also holds a display
 * string, a comment and a format key. Each setter returns this object, so values can be set in one
 * chain.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;

import ru.seltevo.common.model.ContractId;

/**
 * Расширение значения контрактного параметра дополнительной информацией об адресе.
 */
public class ContractAddressParamValue extends ContractId implements Serializable {
	private int parameterId;
	private int houseId;
	private String flat;
	private String room;
	/**
	 * pod and floor are plain ints, so an unset value reads as 0.
	 */
	private int pod;
	private int floor;

	/**
	 * Set on its own; this class never builds it from houseId, flat or the other parts.
	 */
	private String address;
	private String comment;
	private String formatKey;

	/**
	 * @return строковое представление адреса.
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address строковое представление адреса.
	 */
	public ContractAddressParamValue setAddress(String address) {
		this.address = address;
		return this;
	}

	public String getFlat() {
		return flat;
	}

	public ContractAddressParamValue setFlat(String flat) {
		this.flat = flat;
		return this;
	}

	public int getFloor() {
		return floor;
	}

	public ContractAddressParamValue setFloor(int floor) {
		this.floor = floor;
		return this;
	}

	public int getHouseId() {
		return houseId;
	}

	public ContractAddressParamValue setHouseId(int houseId) {
		this.houseId = houseId;
		return this;
	}

	public int getPod() {
		return pod;
	}

	public ContractAddressParamValue setPod(int pod) {
		this.pod = pod;
		return this;
	}

	public String getRoom() {
		return room;
	}

	public ContractAddressParamValue setRoom(String room) {
		this.room = room;
		return this;
	}

	public String getComment() {
		return comment;
	}

	public ContractAddressParamValue setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public String getFormatKey() {
		return formatKey;
	}

	public ContractAddressParamValue setFormatKey(String formatKey) {
		this.formatKey = formatKey;
		return this;
	}

	/**
	 * @return ID контрактного параметра этого значения.
	 */
	public int getParameterId() {
		return parameterId;
	}

	public ContractAddressParamValue setParameterId(int parameterId) {
		this.parameterId = parameterId;
		return this;
	}

	/**
	 * Overridden only to narrow the return type, so the inherited setter fits into the same chain
	 * as the others.
	 */
	@Override
	public ContractAddressParamValue setContractId(int contractId) {
		super.setContractId(contractId);
		return this;
	}
}
