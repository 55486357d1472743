/*
 * Keeps the scrap counters of one control quote within a production cycle, keyed by tool code and
 * the five cycle fields stored as plain columns. Each ToolProdScrapDetail passed to addDetail is
 * appended to details, and its three quantities are summed into both the running totals and the
 * shift totals. The index accessors map 0..2 onto the numbered fields for quantities, shift
 * quantities and bc. closeDate splits the rows: null means open (loadConnScraps), set means closed
 * (loadShiftScraps), and loadScraps returns both.
 */
package com.pelladex.logistic.data.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;

/**
 * Contatore scarti di un ciclo per quota di controllo. Indici delle quantità: 0 = minorato, 1 =
 * maggiorato, 2 = altri.
 */
@Entity
// scarti chiusi (raggruppati dal chiamante per giorno di chiusura)
@NamedQuery(name = "loadShiftScraps", query = "select s from ToolProdScrap s where s.toolCode = :tool and s.closeDate is not null and s.cycleType = :cycletype and s.cycleYear = :cycleyear"
		+ " and s.cycleNumber = :cyclenumber and s.cyclePrg = :cycleprg and s.cyclePrc = :cycleprc order by s.closeDate, s.id")
@NamedQuery(name = "loadScraps", query = "select s from ToolProdScrap s where s.toolCode = :tool and s.cycleType = :cycletype and s.cycleYear = :cycleyear"
		+ " and s.cycleNumber = :cyclenumber and s.cyclePrg = :cycleprg and s.cyclePrc = :cycleprc order by s.ballunedDrawing, s.id")
// scarti ancora aperti, da riagganciare a ToolProdData
@NamedQuery(name = "loadConnScraps", query = "select s from ToolProdScrap s where s.toolCode = :tool and s.closeDate is null and s.cycleType = :cycletype and s.cycleYear = :cycleyear"
		+ " and s.cycleNumber = :cyclenumber and s.cyclePrg = :cycleprg and s.cyclePrc = :cycleprc order by s.id")
public class ToolProdScrap implements Comparable<ToolProdScrap> {

	// righe ordinate per pallinatura
	private static final Comparator<ToolProdScrap> ORDER = Comparator
			.comparing(ToolProdScrap::getBallunedDrawing, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(s -> s.id, Comparator.nullsLast(Comparator.naturalOrder()));

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private ToolProdData data;

	private String barcodeId;

	/**
	 * This field and the four cycle int fields plus cycleType are matched one by one in every
	 * named query. They are copies, not a relation, so a change to the cycle row is not followed
	 * here.
	 */
	private String toolCode;

	private String cycleType;

	private int cycleYear;

	private int cycleNumber;

	private int cyclePrg;

	private int cyclePrc;

	/**
	 * The detail side owns this relation, so the database link comes from
	 * ToolProdScrapDetail.scrap. addDetail only adds to this list, so the caller must also set the
	 * detail's scrap for the link to be stored.
	 */
	@OneToMany(mappedBy = "scrap")
	@OrderBy("detectionDate, id")
	private List<ToolProdScrapDetail> details = new ArrayList<>();

	/**
	 * Running totals start at zero so addDetail can sum into them at once. A setter can still
	 * store null, which add() then treats as absent.
	 */
	@Column(precision = 15, scale = 3)
	private BigDecimal quantity1 = BigDecimal.ZERO;

	@Column(precision = 15, scale = 3)
	private BigDecimal quantity2 = BigDecimal.ZERO;

	@Column(precision = 15, scale = 3)
	private BigDecimal quantity3 = BigDecimal.ZERO;

	/**
	 * Shift totals grow alongside quantity1..3 in addDetail. No method here zeroes them; a caller
	 * resets them through the setters.
	 */
	@Column(precision = 15, scale = 3)
	private BigDecimal shiftQuantity1 = BigDecimal.ZERO;

	@Column(precision = 15, scale = 3)
	private BigDecimal shiftQuantity2 = BigDecimal.ZERO;

	@Column(precision = 15, scale = 3)
	private BigDecimal shiftQuantity3 = BigDecimal.ZERO;

	// barcode del documento di scarto generato, per indice
	private String bc1;

	private String bc2;

	private String bc3;

	/**
	 * Typed as the common supertype; getSource and getSourceQG narrow it.
	 */
	@ManyToOne
	private AControlQuote controlQuote;

	/**
	 * Primary sort key of loadScraps and compareTo.
	 */
	@Column(precision = 15, scale = 4)
	private BigDecimal ballunedDrawing;

	private boolean qualityGate;

	private String note;

	/**
	 * Null while the scrap is open; the named queries split rows on it.
	 */
	private LocalDateTime closeDate;

	@ManyToOne
	private Employee closeUser;

	/**
	 * Orders by ballunedDrawing with nulls first, then by id with nulls last, so an unsaved row
	 * goes after saved rows with the same drawing value. Example: (null, 5) < (1.5, 2) < (1.5,
	 * null). BigDecimal ordering ignores scale, so 1.5 and 1.50 tie and the id decides. Two
	 * unsaved rows with equal drawing values compare as 0.
	 */
	@Override
	public int compareTo(ToolProdScrap o) {
		return ORDER.compare(this, o);
	}

	public ToolProdData getData() {
		return data;
	}

	public void setData(ToolProdData data) {
		this.data = data;
	}

	public String getBarcodeId() {
		return barcodeId;
	}

	public void setBarcodeId(String barcodeId) {
		this.barcodeId = barcodeId;
	}

	public String getToolCode() {
		return toolCode;
	}

	public void setToolCode(String toolCode) {
		this.toolCode = toolCode;
	}

	public String getCycleType() {
		return cycleType;
	}

	public void setCycleType(String cycleType) {
		this.cycleType = cycleType;
	}

	public int getCycleYear() {
		return cycleYear;
	}

	public void setCycleYear(int cycleYear) {
		this.cycleYear = cycleYear;
	}

	public int getCycleNumber() {
		return cycleNumber;
	}

	public void setCycleNumber(int cycleNumber) {
		this.cycleNumber = cycleNumber;
	}

	public int getCyclePrg() {
		return cyclePrg;
	}

	public void setCyclePrg(int cyclePrg) {
		this.cyclePrg = cyclePrg;
	}

	public int getCyclePrc() {
		return cyclePrc;
	}

	public void setCyclePrc(int cyclePrc) {
		this.cyclePrc = cyclePrc;
	}

	public List<ToolProdScrapDetail> getDetails() {
		return details;
	}

	public void setDetails(List<ToolProdScrapDetail> details) {
		this.details = details;
	}

	/**
	 * Aggiunge la registrazione e ne somma le quantità al totale e al turno.
	 */
	public void addDetail(ToolProdScrapDetail detail) {
		// The detail is appended first. Each index is then added to both totals: totals (2,0,1)
		// plus a detail of (1,0,0) give (3,0,1), and the shift totals grow by the same amounts.
		details.add(detail);
		BigDecimal[] qty = { detail.getQuantity1(), detail.getQuantity2(), detail.getQuantity3() };
		for (int i = 0; i < qty.length; i++) {
			setQuantity(add(getQuantity(i), qty[i]), i);
			setShiftQuantity(add(getShiftQuantity(i), qty[i]), i);
		}
	}

	private static BigDecimal add(BigDecimal a, BigDecimal b) {
		// A null side yields the other, so null + 3 = 3 and null + null = null. The sum keeps the
		// larger scale of the two operands and is not rounded.
		return a == null ? b : b == null ? a : a.add(b);
	}

	/**
	 * 0 maps to quantity1, 1 to quantity2 and 2 to quantity3; any other index throws
	 * IndexOutOfBoundsException. The shift and bc accessors use the same mapping.
	 */
	public BigDecimal getQuantity(int idx) {
		return switch (idx) {
		case 0 -> quantity1;
		case 1 -> quantity2;
		case 2 -> quantity3;
		default -> throw new IndexOutOfBoundsException(idx);
		};
	}

	public void setQuantity(BigDecimal quantity, int idx) {
		switch (idx) {
		case 0 -> quantity1 = quantity;
		case 1 -> quantity2 = quantity;
		case 2 -> quantity3 = quantity;
		default -> throw new IndexOutOfBoundsException(idx);
		}
	}

	public BigDecimal getShiftQuantity(int idx) {
		return switch (idx) {
		case 0 -> shiftQuantity1;
		case 1 -> shiftQuantity2;
		case 2 -> shiftQuantity3;
		default -> throw new IndexOutOfBoundsException(idx);
		};
	}

	public void setShiftQuantity(BigDecimal quantity, int idx) {
		switch (idx) {
		case 0 -> shiftQuantity1 = quantity;
		case 1 -> shiftQuantity2 = quantity;
		case 2 -> shiftQuantity3 = quantity;
		default -> throw new IndexOutOfBoundsException(idx);
		}
	}

	public BigDecimal getQuantity1() {
		return quantity1;
	}

	public BigDecimal getQuantity2() {
		return quantity2;
	}

	public BigDecimal getQuantity3() {
		return quantity3;
	}

	public void setQuantity3(BigDecimal quantity3) {
		this.quantity3 = quantity3;
	}

	public void setShiftQuantity1(BigDecimal shiftQuantity1) {
		this.shiftQuantity1 = shiftQuantity1;
	}

	public void setShiftQuantity2(BigDecimal shiftQuantity2) {
		this.shiftQuantity2 = shiftQuantity2;
	}

	public BigDecimal getShiftQuantity3() {
		return shiftQuantity3;
	}

	public void setShiftQuantity3(BigDecimal shiftQuantity3) {
		this.shiftQuantity3 = shiftQuantity3;
	}

	public String getBc(int idx) {
		return switch (idx) {
		case 0 -> bc1;
		case 1 -> bc2;
		case 2 -> bc3;
		default -> throw new IndexOutOfBoundsException(idx);
		};
	}

	public void setBc(String bc, int idx) {
		switch (idx) {
		case 0 -> bc1 = bc;
		case 1 -> bc2 = bc;
		case 2 -> bc3 = bc;
		default -> throw new IndexOutOfBoundsException(idx);
		}
	}

	public AControlQuote getControlQuote() {
		return controlQuote;
	}

	public void setControlQuote(AControlQuote controlQuote) {
		this.controlQuote = controlQuote;
	}

	/**
	 * La quota se è di ciclo, altrimenti null.
	 */
	public ControlQuote getSource() {
		// The pattern match also gives null when controlQuote itself is null.
		return controlQuote instanceof ControlQuote q ? q : null;
	}

	/**
	 * La quota se è di quality gate, altrimenti null.
	 */
	public ControlQuoteQG getSourceQG() {
		return controlQuote instanceof ControlQuoteQG q ? q : null;
	}

	public BigDecimal getBallunedDrawing() {
		return ballunedDrawing;
	}

	public void setBallunedDrawing(BigDecimal ballunedDrawing) {
		this.ballunedDrawing = ballunedDrawing;
	}

	public void setQualityGate(boolean qualityGate) {
		this.qualityGate = qualityGate;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public LocalDateTime getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(LocalDateTime closeDate) {
		this.closeDate = closeDate;
	}

	public void setCloseUser(Employee closeUser) {
		this.closeUser = closeUser;
	}
}
