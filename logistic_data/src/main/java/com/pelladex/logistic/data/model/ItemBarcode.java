/*
 * Warehouse handling unit keyed by its id, with open or closed status, current position, item and
 * lot, remaining quantity and quality-gate flag. Its named queries find units by position, by item
 * and lot, or by producing phase. They always skip closed units and, except allocatedBarcodes,
 * empty ones, and the native pair returns only the lowest matching id. isValidUDM checks only the
 * shape of a scanned unit barcode.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedNativeQuery;
import jakarta.persistence.NamedQuery;

/**
 * Unità di movimentazione (UDM) di magazzino. Il barcode UDM letto in macchina è "(P)" seguito dall'id di 12
 * caratteri; bolNo è il barcode breve della fase che ha prodotto l'UDM (vuoto per materie prime).
 * otherBarcodes/otherBarcodesQg (nativi, ?1 = barcode del ciclo) danno una riga: l'id di un'UDM aperta e con
 * residuo ancora da lavorare per quel ciclo, NULL se non ce ne sono. Per un ciclo normale sono le UDM della fase
 * precedente (quella con barcodeNext = ?1), per il quality gate quelle della fase stessa.
 */
@Entity
@NamedQuery(name = "allocatedBarcodes", query = "select b from ItemBarcode b where b.position = :position and b.barcodeStatus <> com.pelladex.logistic.data.model.ItemBarcode.BarcodeStatus.CLOSED order by b.id")
@NamedQuery(name = "availBarcodes", query = "select b from ItemBarcode b where b.itemCode.code = :item and b.itemLot = :lot and b.barcodeStatus <> com.pelladex.logistic.data.model.ItemBarcode.BarcodeStatus.CLOSED and b.remainingQty > 0 order by b.id")
@NamedQuery(name = "availBarcodesP", query = "select b from ItemBarcode b where b.bolNo = :bolNo and b.barcodeStatus <> com.pelladex.logistic.data.model.ItemBarcode.BarcodeStatus.CLOSED and b.remainingQty > 0 order by b.id")
@NamedNativeQuery(name = "otherBarcodes", query = "select min(b.ID) from ITEMBARCODE b join CYCLECROW c on c.BARCODE = b.BOLNO where c.BARCODENEXT = ?1 and b.QUALITYGATE = false and b.STATUS <> 'CLOSED' and b.REMAININGQTY > 0")
@NamedNativeQuery(name = "otherBarcodesQg", query = "select min(b.ID) from ITEMBARCODE b where b.BOLNO = ?1 and b.QUALITYGATE = true and b.STATUS <> 'CLOSED' and b.REMAININGQTY > 0")
public class ItemBarcode {

	public enum BarcodeStatus {
		OPEN, CLOSED
	}

	/**
	 * isValidUDM expects this prefix plus 12 characters, 15 in all.
	 */
	private static final String UDM_PREFIX = "(P)";

	@Id
	private String id;

	/**
	 * Stored by name in column STATUS; the native queries compare it against the literal 'CLOSED',
	 * so the constant names are part of those queries.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "STATUS")
	private BarcodeStatus barcodeStatus;

	/**
	 * Joined to CycleCRow.barcode in otherBarcodes, and compared directly with the given phase
	 * barcode in otherBarcodesQg and availBarcodesP.
	 */
	private String bolNo;

	/** ubicazione corrente (ubicazione di default di una macchina quando allocata) */
	private String position;

	/**
	 * Column ITEMCODE holds the Item key; availBarcodes filters on itemCode.code.
	 */
	@ManyToOne
	@JoinColumn(name = "ITEMCODE")
	private Item itemCode;

	private String itemLot;

	private boolean qualityGate;

	/**
	 * Units at zero or below drop out of every query except allocatedBarcodes.
	 */
	@Column(precision = 15, scale = 3)
	private BigDecimal remainingQty;

	private LocalDateTime lastDate;

	private String warehouse;

	/**
	 * @return true se barcode è un barcode UDM: "(P)" seguito dai 12 caratteri dell'id
	 */
	public static boolean isValidUDM(String barcode) {
		// Checks the length before the prefix; only the shape is tested, so any 12 characters
		// after "(P)" pass, whether or not such an id exists.
		return barcode != null && barcode.length() == UDM_PREFIX.length() + 12 && barcode.startsWith(UDM_PREFIX);
	}

	public String getId() {
		return id;
	}

	public BarcodeStatus getBarcodeStatus() {
		return barcodeStatus;
	}

	public String getBolNo() {
		return bolNo;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Item getItemCode() {
		return itemCode;
	}

	public String getItemLot() {
		return itemLot;
	}

	public boolean isQualityGate() {
		return qualityGate;
	}

	public BigDecimal getRemainingQty() {
		return remainingQty;
	}

	public LocalDateTime getLastDate() {
		return lastDate;
	}

	public String getWarehouse() {
		return warehouse;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by id; a unit without an id equals none and hashes to 0.
		return obj instanceof ItemBarcode b && id != null && id.equals(b.id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
