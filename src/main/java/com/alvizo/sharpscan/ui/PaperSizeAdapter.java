/*
 * Fills a spinner with the app's paper sizes and maps paper keys to list positions. setOptions
 * decides whether the auto and mixed entries appear and how auto is labeled. populate then adds
 * entries in repository order, swapping those two for AutoPaperSize copies recorded in
 * autoSizeMap. getPaperPosition uses that map to find the copy in place of the original.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.doc.AutoPaperSize;
import com.alvizo.sharpscan.doc.PageSize;
import com.alvizo.sharpscan.doc.PaperSizeList;

import java.util.HashMap;

public class PaperSizeAdapter extends ArrayAdapter<PageSize> {
	private final PaperSizeList paperSizes;
	private boolean autoEnabled = true;
	private boolean mixedEnabled = false;
	private String autoLabel;
	// Map contains substitutions for AUTO and MIXED paper sizes
	private final HashMap<PageSize, AutoPaperSize> autoSizeMap = new HashMap<>();

	public PaperSizeAdapter(Context context){
		super(context, android.R.layout.simple_spinner_item, android.R.id.text1);
		final SharpScanApp app = SharpScanApp.getInstance();
		this.paperSizes = app.getPaperSizes();
	}

	public PaperSizeList getRepository(){
		return paperSizes;
	}

	/**
	 * Must be called before populate, which reads these flags and the label.
	 */
	public void setOptions(boolean enableAuto, boolean enableMixed, final String autoTitle){
		this.autoEnabled = enableAuto;
		this.mixedEnabled = enableMixed;
		this.autoLabel = autoTitle;
	}

	public void populate(){
		final int count = this.paperSizes.size();
		for(int i = 0; i < count; i++){
			PageSize paper = this.paperSizes.get(i);
			final String key = paper.getKey();
			// Auto is skipped when disabled. It is replaced by a relabeled copy only when a label
			// was set; otherwise the repository entry itself is added.
			if("auto".equals(key)){
				if(!this.autoEnabled) { continue; }
				// Hack! Replace AUTO page size to custom with overriding display name
				if(this.autoLabel != null){
					final AutoPaperSize autoPaper = new AutoPaperSize(paper);
					autoPaper.setDisplayName(this.autoLabel);
					// Save AutoPaperSize mapping
					this.autoSizeMap.put(paper, autoPaper);
					// Use inside adapter
					paper = autoPaper;
				}
			}
			if("mixed".equals(key)){
				if(!this.mixedEnabled) { continue; }
				// When enabled, mixed is always wrapped in a copy that keeps its name.
				final AutoPaperSize mixedPaper = new AutoPaperSize(paper);
				// Save AutoPaperSize mapping
				this.autoSizeMap.put(paper, mixedPaper);
				paper = mixedPaper;
			}
			add(paper);
		}
	}

	public int getPaperPosition(String key){
		if(key == null){
			throw new IllegalArgumentException("paperID is null");
		}
		// Find paper in source list
		final PageSize paper = this.paperSizes.findById(key);
		if(paper == null){
			return -1;
		}
		AutoPaperSize autoPaper = autoSizeMap.get(paper);
		// if paper is substituted use substitution as selected
		return this.getPosition(autoPaper != null ? autoPaper : paper);
	}
}
