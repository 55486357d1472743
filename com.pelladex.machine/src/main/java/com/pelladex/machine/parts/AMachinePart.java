package com.pelladex.machine.parts;

import com.pelladex.logistic.data.model.BillOfMaterialRow;
import com.pelladex.logistic.data.model.Drawing;
import com.pelladex.logistic.data.model.ItemBarcode;
import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.logistic.data.model.MachineToolTool;
import com.pelladex.logistic.data.model.MachineToolToolLog;
import com.pelladex.logistic.data.model.ToolProdData;
import com.pelladex.logistic.data.model.ToolProdStatus;
import com.pelladex.logistic.data.model.trans.OrderMaterial;
import com.pelladex.logistic.data.model.trans.ParameterSheetDetail;
import com.pelladex.logistic.data.model.trans.ParameterSheetHeader;
import com.pelladex.machine.dialogs.DrawingDialog;
import com.pelladex.machine.dialogs.ParametersSheetDialog;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.videosupport.APart;
import com.pelladex.videosupport.VideoRuntimeException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Generic part for all machine interfaces.
 */
public abstract class AMachinePart extends APart {
	// Material table
	protected Table material;
	/**
	 * Barcode to be used for production
	 */
	protected List<ItemBarcode> barcodes;
	/**
	 * Stock Barcode not to be used for production
	 */
	protected List<ItemBarcode> barcodesStock;
	
	/**
	 * Always two decimals with no forced leading zero: 1234.5 gives "1,234.50" and 0.5 gives
	 * ".50". Separators follow the default locale.
	 */
	protected NumberFormat qtyFormatter = new DecimalFormat("#,###.00");
	protected NumberFormat dftFormatter = new DecimalFormat("#,###");
	/**
	 * Three decimals, so 0.05 gives ".050".
	 */
	protected NumberFormat toleranceFormatter = new DecimalFormat("#,###.000");
	

	/**
	 * Abstract method to define interface object in subclass
	 * @return machine service object
	 */
	protected abstract IMachineService getMachineService();
	
	/**
	 * Abstract method to return current machine tool object
	 * @return machine tool object
	 */
	protected abstract MachineTool getTool();
	
	/**
	 * Abstract method to return styling engine object
	 * @return styling engine object
	 */
	protected abstract IStylingEngine getEngine();
	
	/**
	 * Abstract method to return parent shell
	 * @return parent shell
	 */
	protected abstract Shell getShell();
	
	/**
	 * Check if the material of the current production data allows unloading a package
	 * @return if true can unload package
	 */
	protected boolean canUnloadPackage() {
		return getMachineService().chkMaterial(getToolProdData());
	}
	
	/**
	 * Abstract method to return current tool production data
	 * @return object
	 */
	protected abstract ToolProdData getToolProdData();

	/**
	 * Loading material into input grid table
	 */
	protected void loadMachineMaterials() {
		// Index 0 holds the barcodes for production and index 1 the stock barcodes. A null result
		// clears both.
		List<ItemBarcode> []allocated = getMachineService().getAllocatedMaterials(getTool());
		
		// The style is reset first so a warning from an earlier load does not remain.
		getEngine().setClassname(material, "dataDefault");
		if (allocated == null) {
			barcodes = null;
			barcodesStock = null;
			return;
		}
		
		barcodes = allocated[0];
		barcodesStock = allocated[1];
		
		boolean red = false;
		// In production, no production barcode at all is a warning.
		if (getToolProdData().getStatus() == ToolProdStatus.PROD && (barcodes == null || barcodes.size() == 0)) {
			getEngine().setClassname(material, "dataWarning");			
			red = true;	
		}
		
		if (barcodes == null) {
			return;
		}
		
		// Barcodes that differ in item code and lot are a warning. For example, lots "L1" and "L2"
		// of the same code give two keys.
		red |= barcodes.stream().map(i -> i.getItemCode().getCode() + i.getItemLot()).collect(Collectors.toSet()).size() > 1;
		
		// The service check runs only in production and only when no warning is already set.
		if (getToolProdData().getStatus() == ToolProdStatus.PROD && !red) {
			if (!getMachineService().chkMaterial(getToolProdData())) {
				red = true;
			}
		}
		
		// Newest last date first. Rows are added in the column order item, lot, quantity, barcode
		// id, warehouse.
		barcodes.stream().sorted((i, e) -> i.getLastDate().compareTo(e.getLastDate()) * -1).forEach(i -> {
			TableItem item = new TableItem(material, SWT.NONE);
			item.setText(0, i.getItemCode().toString());
			item.setText(1, i.getItemLot());
			item.setText(2, qtyFormatter.format(i.getRemainingQty()));
			item.setText(3, i.getId());
			item.setText(4, i.getWarehouse());
		});
		
		if (barcodesStock != null) {
			// Stock rows follow the production rows and are greyed, because they are not to be
			// used for production.
			barcodesStock.stream().sorted((i, e) -> i.getLastDate().compareTo(e.getLastDate()) * -1).forEach(i -> {
				TableItem item = new TableItem(material, SWT.NONE);
				item.setText(0, i.getItemCode().toString());
				item.setText(1, i.getItemLot());
				item.setText(2, qtyFormatter.format(i.getRemainingQty()));
				item.setText(3, i.getId());
				item.setText(4, i.getWarehouse());
				item.setBackground(material.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			});
		}
		
		// The warning style is applied after the rows are built, replacing the default set above.
		if (red) {
			getEngine().setClassname(material, "dataWarning");
		}
	}
	
	/**
	 * Opens the defect catalogue PDFs of the current product found in the defect directory
	 */
	protected void loadDefects() {
		if (getMachineService().getPreferences().getDefectDir() == null 
				|| getMachineService().getPreferences().getDefectDir().isEmpty()
				|| getToolProdData() == null || getToolProdData().getCycle() == null) {
			return;
		}		
		Path p = Paths.get(getMachineService().getPreferences().getDefectDir());
		if (!Files.isDirectory(p)) {
			return;
		}		
		boolean found = false;
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(p)) {
			for (Path file : ds) {
				if (Files.isDirectory(file)) {
					continue;
				}
				
				// Matches the upper-cased file name against the product code without its first
				// character. For example, code "X123" matches "123A.PDF". Every matching PDF is
				// opened.
				if (file.getFileName().toString().toUpperCase().startsWith(getToolProdData().getCycle().getProduct().getCode().substring(1)) &&
						file.getFileName().toString().toUpperCase().endsWith(".PDF")) {
					Program.launch(file.toString());
					found = true;
				}				
			}
		} catch (IOException e) {
			System.out.println("Errore nella scansione del catalogo difetti");
			e.printStackTrace();
		}
		// Also reached when the scan throws, since found is still false.
		if (!found) {
			showWarnMsg(new VideoRuntimeException("Non è stato trovato il catalogo difetti"), getShell());
		}
	}
	
	/**
	 * Collects the PDF files of the current product from the directory given by the "com.pelladex.path3" property,
	 * looking also inside matching sub directories
	 * @return list of files, null if the property or the cycle is missing
	 */
	protected List<Path> getMovSheet() {
		// Returns null when the property is unset, and an empty list when nothing matches.
		String path = System.getProperty("com.pelladex.path3", null);
		if (path == null) {
			return null;
		}
		
		if (getToolProdData() == null || getToolProdData().getCycle() == null) {
			return null;
		}

		List<Path> paths = new ArrayList<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(path))) {
			for (Path file : ds) {				
				// Accepts names starting with the product code, with or without its first
				// character.
				if (file.getFileName().toString().toUpperCase().startsWith(getToolProdData().getCycle().getProduct().getCode().substring(1)) ||
						file.getFileName().toString().toUpperCase().startsWith(getToolProdData().getCycle().getProduct().getCode())) {
					if (Files.isDirectory(file)) {
						// Only one directory level is expanded, keeping regular, non-hidden files.
						try (DirectoryStream<Path> sub = Files.newDirectoryStream(file, entry -> Files.isRegularFile(entry) && !Files.isHidden(entry))) {
							sub.forEach(entry -> paths.add(entry));
						}
					} else {
						paths.add(file);
					}
					
				}				
			}
		} catch (IOException e) {
			System.out.println("Errore nella scansione sk movimentazione interna");
			e.printStackTrace();
		}
		// The PDF filter runs after expansion, so files taken from sub directories are filtered
		// too.
		return paths.stream().filter(p -> p.getFileName().toString().toUpperCase().endsWith(".PDF")).collect(Collectors.toList());
	}
	
	/**
	 * Opens drawing for the given product and version code
	 * @param version product's version code
	 */
	protected void openDrawing(String version) {
		if (getToolProdData() == null || getToolProdData().getCycle() == null) {
			showWarnMsg(new VideoRuntimeException("Selezionare un ciclo per richiedere il disegno"), getShell());
			return;
		}
		
		// Takes the first drawing whose version matches exactly and whose file name contains
		// "PALLINATO" in any case.
		Optional<Drawing> d = getMachineService().getDrawings(getToolProdData().getCycle().getProduct()).stream()
				.filter(f -> f.getVersion().equals(version))
				.filter(f -> f.getFilename().toUpperCase().contains("PALLINATO")).findFirst();
		
		if (d.isEmpty()) {
			showWarnMsg(new VideoRuntimeException("Disegno non trovato"), getShell());
			return;
		}
		DrawingDialog dialog = new DrawingDialog(null, Paths.get(d.get().getPath()));
		dialog.open();
	}
	
	/**
	 * Opens parameter sheet
	 */
	protected void openParametersSheet() {
		ToolProdData tpd = getToolProdData();
		if (tpd == null || tpd.getCycle() == null) {
			return;
		}
		String []versions = getMachineService().getVersion(tpd.getCycle().getProduct(), tpd.getCycle());
		String version;
		// The second version wins only when it is non-empty and different. For example, {"A","B"}
		// gives "B" and {"A",""} gives "A".
		if (versions[1].equals(versions[0]) || versions[1].isEmpty()) {
			version = versions[0];
		} else {
			version = versions[1];
		}
		
		List<MachineToolTool> mtt = getMachineService().getMachineToolTools(tpd.getTool(), tpd.getCycle());
		List<MachineToolToolLog> mttLog = getMachineService().getMachineToolToolsLog(tpd.getTool(), tpd.getCycle());
		List<OrderMaterial> materials = getMachineService().getOrderMaterials(tpd.getCycle());
		List<BillOfMaterialRow> bill = null;
		
		// The bill of material is loaded only when the order has no materials. Otherwise null is
		// passed to the header.
		if (materials.isEmpty()) {
			bill = getMachineService().getBillOfMaterial(tpd.getCycle().getProduct());
		}
		
		ParameterSheetHeader header = new ParameterSheetHeader(tpd.getCycle(), tpd.getTool(), version, mtt, materials, mttLog, bill);
		// One detail row for each machine tool tool.
		List<ParameterSheetDetail> detail = mtt.stream().map(ParameterSheetDetail::new).collect(Collectors.toList());
		ParametersSheetDialog psd = new ParametersSheetDialog(getShell(), header, detail);
		psd.open();		
	}
	
	/**
	 * Enable/Disable button controls
	 * @param c control where to search for button controls
	 * @param enabled enable/disable flag
	 */
	protected void enableButtons(Control c, boolean enabled) {
		// Recursive, so buttons nested at any depth are reached. Composites themselves keep their
		// state.
		if (c instanceof Button) {
			((Button) c).setEnabled(enabled);
		}
		if (c instanceof Composite) {
			Control []cs = ((Composite) c).getChildren();
			if (cs != null && cs.length > 0) {
				for (Control c1 : cs) {
					enableButtons(c1, enabled);
				}
			}	
		}
	}
}
