package jp.quadavex.cmn.mgr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.activity.TitleMenuActivity;
import jp.quadavex.cmn.graphic.Graphicer;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.saveload.SaveLoadMgr;
import jp.quadavex.cmn.sound.SoundMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.StepExecuter;

/**
 * Gestion des paramétrages du jeu.
 */
public class SettingMgr {

	/** Chemin du fichier sauvegardant les paramètres système utilisateur */
	private static final String PATH = CD.DN_USER_FILE + CD.FN_USER_SYSTEM_VAR;

	/** Paramètres système utilisateur */
	public static LinkedHashMap<String, LinkedHashMap<String, String>> mapUserSystemVar;

	/** Niveau de qualité image précédent */
	private static int imageQualityPre;

	/**
	 *  Initialise la gestion des paramètres système utilisateur.
	 */
	public static void init() {
		try {

			imageQualityPre = -1;

			// Applique la valeur courante
			reflectValue();

			// Charge les paramétrages système utilisateur
			if (FileUtil.isExistAtSd(PATH)) {
				mapUserSystemVar = (LinkedHashMap<String, LinkedHashMap<String, String>>) FileUtil
						.readObjectFromSd(PATH);

			} else {
				mapUserSystemVar = new LinkedHashMap<String, LinkedHashMap<String, String>>();

			}
		} catch (Exception e) {
			Common.ePrintStackTrace(e);
			// An unreadable file leaves no map; the settings dialog then starts from an empty one.
			if (mapUserSystemVar == null) {
				mapUserSystemVar = new LinkedHashMap<String, LinkedHashMap<String, String>>();
			}
		}
	}

	/**
	 *  Ecrit les paramètres système utilisateur.
	 */
	public static synchronized void flushUserSystemVar() throws Exception {
		try {
			FileUtil.writeObjectToSd(mapUserSystemVar, PATH);

		} catch (Exception e) {
			Common.ePrintStackTrace(e);

		}
	}

	/**
	 *  Crée la fenêtre de gestion des réglages.
	 */
	public static Dialog apper(final Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// Charge les fenêtres
		View view = inflater.inflate(RR.getId("layout.settings"), null);
		final TableLayout tl = (TableLayout) view
				.findViewById(RR.getId("id.SettingsTL"));
		TableLayout tl2 = (TableLayout) view
				.findViewById(RR.getId("id.SettingsTL2"));
		final TableLayout tl3 = (TableLayout) view
				.findViewById(RR.getId("id.SettingsTL3"));
		LinearLayout ll = (LinearLayout) view
				.findViewById(RR.getId("id.SettingsUserSystemLL"));

		// Crée une boite de dialogue
		final Dialog dialog = new Dialog(context,
				RR.getId("style.Theme_CustomDialogSettings"));

		// Affiche la zone de texte
		addLine(tl,
				context.getString(RR.getId("string.java_setting_mgr_10")));

		SeekBar.OnSeekBarChangeListener listener;
		SeekBar sb;

		// Affiche la barre de glissement de vitesse de texte
		sb = addSeekBarRow(tl, "Text Speed ", context.getString(RR.getId("string.java_setting_mgr_20")),
				context.getString(RR.getId("string.java_setting_mgr_30")));
		sb.setMax(6);

		// Déplace la position de la barre de glissement sur la valeur courante
		sb.setProgress(getTextSpeed());

		// Installe un gestionnaire de changement de jauge
		listener = new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Mémorise la valeur courante
				setTextSpeed(seekBar.getProgress());
			}
		};
		sb.setOnSeekBarChangeListener(listener);

		// Affiche la barre de glissement de taille de caractères
		sb = addSeekBarRow(tl, "Font Size", context.getString(RR.getId("string.java_setting_mgr_40")),
				context.getString(RR.getId("string.java_setting_mgr_50")));
		sb.setMax(4);

		// Déplace la position de la barre de glissement sur la valeur courante
		sb.setProgress(getFontSize());

		// Installe un gestionnaire de changement de jauge
		listener = new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Mémorise la valeur courante
				setFontSize(seekBar.getProgress());

				// Regénère l'image d'attente de clic
				TextMgr.getInstance().makeImageClickWait();
			}
		};
		sb.setOnSeekBarChangeListener(listener);

		// Traite la qualité image
		if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_IMAGE_QUALITY).toUpperCase().equals(CD.ON)) {
			imageQualityPre = getImageQuality();

			if (context instanceof TitleMenuActivity || GS.bModeDebug) {
				// Affiche la barre de glissement de qualité image
				sb = addSeekBarRow(tl, context.getString(
						RR.getId("string.java_setting_mgr_60")),
						context.getString(
								RR.getId("string.java_setting_mgr_70")), context.getString(
								RR.getId("string.java_setting_mgr_80")));
				sb.setMax(3);

				// Déplace la position de la barre de glissement sur la valeur courante
				sb.setProgress(getImageQuality());

				// Installe un gestionnaire de changement de jauge
				listener = new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromTouch) {}

					public void onStopTrackingTouch(SeekBar seekBar) {
						// Mémorise la valeur courante
						setImageQuality(seekBar.getProgress());
					}
				};
				sb.setOnSeekBarChangeListener(listener);
			}
		}

		// Affiche la zone du son
		addLine(tl, context.getString(RR.getId("string.java_setting_mgr_90")));

		// Génère une barre de glissement BGM
		sb = addSeekBarRow(tl, "BGM", context.getString(RR.getId("string.java_setting_mgr_40")),
				context.getString(RR.getId("string.java_setting_mgr_50")));
		sb.setMax(10);

		// Déplace la position de la barre de glissement sur la valeur courante
		sb.setProgress(getBgmVolume() / 10);

		// Installe un gestionnaire de changement de jauge
		listener = new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// Mémorise la valeur courante
				setBgmVolume(seekBar.getProgress());
				reflectValue();
			}

			public void onStopTrackingTouch(SeekBar seekBar) {}
		};
		sb.setOnSeekBarChangeListener(listener);

		// Exécute une répétition qui va faire une barre de glissement de réglage de taille du son 
		String name;
		for (int seCharaIdx = 0; (name = PersistentMgr
				.getConfig(CD.CONFIG_PROP_SE_CHARA_NAME_ + seCharaIdx)).equals("") == false; seCharaIdx++) {

			sb = addSeekBarRow(tl, name, context.getString(RR.getId("string.java_setting_mgr_40")),
					context.getString(RR.getId("string.java_setting_mgr_50")));
			sb.setMax(10);

			// Déplace la position de la barre de glissement sur la valeur courante
			sb.setProgress(getCharaVolume(getCharaName(seCharaIdx)) / 10);

			// Installe un gestionnaire de changement de jauge
			final String nameF = name;
			listener = new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					// Mémorise la valeur courante
					setCharaVolume(nameF, seekBar.getProgress());
					reflectValue();
				}

				public void onStopTrackingTouch(SeekBar seekBar) {}
			};
			sb.setOnSeekBarChangeListener(listener);
		}

		// Crée des réglages d'Utilisateur
		if (mapUserSystemVar.size() > 0) {
			addLine(tl, context.getString(RR.getId("string.java_setting_mgr_100")));
			ll.setVisibility(View.VISIBLE);
			Iterator<String> ite = mapUserSystemVar.keySet().iterator();

			while (ite.hasNext()) {
				String var = ite.next();
				addSpinnerRow(ll, var, mapUserSystemVar.get(var));
			}
		}

		// Affiche la zone d'UI
		addLine(tl2, context.getString(RR.getId("string.java_setting_mgr_110")));

		Spinner spn;
		ArrayAdapter<String> adapter;

		// Vibre ou pas
		spn = (Spinner) view.findViewById(RR.getId("id.SettingsVibrationSpn"));
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, new String[] {
						context.getString(RR.getId("string.java_setting_mgr_120")),
						context.getString(RR.getId("string.java_setting_mgr_130")) });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		spn.setSelection((isVibration()) ? 0 : 1);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Mémorise la valeur courante
				setVibration(pos == 0);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// Sélection par appui long ou non
		spn = (Spinner) view.findViewById(RR.getId("id.SettingsSelectTapSpn"));
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, new String[] {
						context.getString(RR.getId("string.java_setting_mgr_140")),
						context.getString(RR.getId("string.java_setting_mgr_150")) });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		spn.setSelection((isSelectLongTap()) ? 0 : 1);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Mémorise la valeur courante
				setSelectTap(pos == 0);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// Affiche ou non les informations acheteur
		spn = (Spinner) view.findViewById(RR.getId("id.SettingsShopInfoSpn"));
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, new String[] {
						context.getString(RR.getId("string.java_setting_mgr_160")),
						context.getString(RR.getId("string.java_setting_mgr_170")) });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		spn.setSelection((isShopInfo()) ? 0 : 1);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Mémorise la valeur courante
				setShopInfo(pos == 0);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_SHOP_INFO).toUpperCase().equals(CD.OFF)) {
			spn.setVisibility(View.GONE);
		}
		if (context instanceof GameMainActivity) {
			spn.setVisibility(View.GONE);
		}

		// Effet universel
		spn = (Spinner) view.findViewById(RR.getId("id.SettingsUniversalEffectSpn"));
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, new String[] {
						context.getString(RR.getId("string.java_setting_mgr_200")),
						context.getString(RR.getId("string.java_setting_mgr_210")) });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		spn.setSelection((isUniversalEffect()) ? 0 : 1);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Mémorise la valeur courante
				setUniversalEffect(pos == 0);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// Taille d'origine
		spn = (Spinner) view.findViewById(RR.getId("id.SettingsOrgSizeSpn"));
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, new String[] {
						context.getString(RR.getId("string.java_setting_mgr_220")),
						context.getString(RR.getId("string.java_setting_mgr_230")) });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		spn.setSelection((isOrgSize()) ? 0 : 1);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Mémorise la valeur courante
				setOrgSize(pos == 0);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		if (context instanceof GameMainActivity) {
			spn.setVisibility(View.GONE);
		}

		// Réglage de niveau de passage
		spn = (Spinner) view.findViewById(RR.getId("id.SettingsSkipLevelSpn"));
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, new String[] {
						context.getString(RR.getId("string.java_setting_mgr_270")),
						context.getString(RR.getId("string.java_setting_mgr_280")),
						context.getString(RR.getId("string.java_setting_mgr_290")) });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		spn.setSelection(getSkipLevel());
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Mémorise la valeur courante
				setSkipLevel(pos);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// Passer ou non le texte non encore lu
		spn = (Spinner) view.findViewById(RR.getId("id.SettingsSkipNotYetSpn"));
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, new String[] {
						context.getString(RR.getId("string.java_setting_mgr_300")),
						context.getString(RR.getId("string.java_setting_mgr_310")) });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		spn.setSelection((isSkipNotYet()) ? 0 : 1);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Mémorise la valeur courante
				setSkipNotYet(pos == 0);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// Affiche ou non le message de manque de mémoire
		spn = (Spinner) view.findViewById(RR.getId("id.SettingsOOMMessageSpn"));
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, new String[] {
						context.getString(RR.getId("string.java_setting_mgr_320")),
						context.getString(RR.getId("string.java_setting_mgr_330")) });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		spn.setSelection((isOOMMessage()) ? 0 : 1);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Mémorise la valeur courante
				setOOMMessage(pos == 0);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		if (context instanceof GameMainActivity) {
			spn.setVisibility(View.GONE);
		}

		// Boutons effacement des données/mise à jour/sauvegarde de secours
		if (context instanceof TitleMenuActivity || GS.bModeDebug) {
			addLine(tl3, context.getString(RR.getId("string.java_setting_mgr_340")));

			// Bouton d'effacement des données
			Button btnDataDelete = (Button) view.findViewById(RR.getId("id.SettingsDataDeleteBtn"));
			btnDataDelete.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Ferme l'écran 
					dialog.dismiss();

					// Affiche la demande d'effacement des données
					DataClearMgr.apper(context);
				}
			});
			if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_INITIALIZE).toUpperCase().indexOf(CD.ON) >= 0) {
				btnDataDelete.setVisibility(View.VISIBLE);
				if (PersistentMgr.getTitleIni(CD.TITLE_INI_MENU_INITIALIZE).toUpperCase().equals(CD.ON2)) {
					btnDataDelete.setEnabled(false);
				}
			}

			// Bouton de mise à jour
			Button btnVerup = (Button) view.findViewById(RR.getId("id.SettingsVerupBtn"));
			btnVerup.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Ferme l'écran des réglages
					dialog.dismiss();

					// Affiche la boîte de mise à jour
					VerUpMgr.showAlertDialog2();
				}
			});
			if (context.getPackageName().indexOf("jp.quadavex.rktn") < 0) {
				btnVerup.setVisibility(View.VISIBLE);
			}

			// Bouton de sauvegarde de secours
			Button btnBkupSave = (Button) view.findViewById(RR.getId("id.SettingsBkupSaveBtn"));
			btnBkupSave.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Ferme l'écran 
					dialog.dismiss();

					// Confirme la sauvegarde de secours
					SaveLoadMgr.showConfirmBkupSaveData(dialog.getContext());
				}
			});
			btnBkupSave.setVisibility(View.VISIBLE);
		}

		dialog.setContentView(view);
		
		// Ajoute un gestionnaire d'annulation de la boîte de dialogue
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Redémarre le cycle du traitement par pas
				if(context instanceof GameMainActivity){
					StepExecuter.startTimer();
				}
			}
		});

		// Ajoute un gestionnaire de fermeture de fenêtre
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Applique tous les réglages
				final Thread th2 = new Thread(new Runnable() {
					public void run() {
						// Sauvegarde
						reflectValue();
						PersistentMgr.flush();
						PersistentMgr.flushGlobal();
						imageQualityPre = getImageQuality();
					}
				});
				th2.start();
			}
		});

		View iv;

		// Traite le click sur le bouton de fermeture
		iv = view.findViewById(RR.getId("id.SettingsCloseIv"));
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fait vibrer
				Common.vibration();
				dialog.cancel();
			}
		});

		// Traite le click sur l'icône d'aide
		iv = view.findViewById(RR.getId("id.SettingsHelpIv"));
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fait vibrer
				Common.vibration();

				// Ferme l'écran
				dialog.dismiss();

				// Affiche la fenêtre d'aide
				HelpMgr.apper().show();
			}
		});
		return dialog;
	}

	/**
	 *  Place une ligne de barre de glissement dans une table dans une fenêtre.
	 *  @param tl Table
	 *  @param name Nom
	 *  @param min Valeur minimum
	 *  @param max Valeur maximum
	 *  @return Barre de glissement
	 */
	private static SeekBar addSeekBarRow(TableLayout tl, String name, String min, String max) {
		Context context = CustomApplication.getStaticContext();
		int dp5 = context.getResources().getDimensionPixelSize(RR.getId("dimen.dp5"));

		// Fait une ligne
		TableRow tr = new TableRow(context);
		tr.setGravity(Gravity.CENTER_VERTICAL);
		tr.setPadding(0, 0, 0, dp5);

		// Crée un nom
		TextView tvName = new TextView(context);
		tvName.setText(name);
		tvName.setPadding(dp5, 0, dp5, 0);
		tvName
				.setTextAppearance(context,
						android.R.style.TextAppearance_Medium);
		tvName.setTextColor(ContextCompat.getColor(context,
				RR.getId("color.settingsText")));

		// Fait l'étiquette de la valeur minimum
		TextView tvMin = new TextView(context);
		tvMin.setText(min);
		tvMin.setGravity(Gravity.BOTTOM);
		tvMin.setPadding(0, 0, dp5, 0);
		tvMin
				.setTextAppearance(context,
						android.R.style.TextAppearance_Medium);
		tvMin.setTextColor(ContextCompat.getColor(context,
				RR.getId("color.settingsText")));

		// Crée une jauge
		SeekBar sb = new SeekBar(context);
		sb.setLayoutParams(new TableRow.LayoutParams(context.getResources().getDimensionPixelSize(
				RR.getId("dimen.settings_seekbar_width")), LayoutParams.WRAP_CONTENT));
		if(Build.VERSION.SDK_INT < 24){
			sb.setBackgroundColor(ContextCompat.getColor(context, RR.getId("color.settingsProgressbarBack")));
		}

		// Crée une valeur maximale
		TextView tvMax = new TextView(context);
		tvMax.setText(max);
		tvMax.setPadding(dp5, 0, dp5, 0);
		tvMax
				.setTextAppearance(context,
						android.R.style.TextAppearance_Medium);
		tvMax.setTextColor(ContextCompat.getColor(context,
				RR.getId("color.settingsText")));

		// Exécute une disposition de ligne
		tr.addView(tvName);
		tr.addView(tvMin);
		tr.addView(sb);
		tr.addView(tvMax);

		// Génère une ligne
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tl.addView(tr, layoutParams);
		return sb;
	}

	/**
	 *  Place une ligne d'une liste déroulante dans une table dans une fenêtre.
	 *  @param ll Zone linéaire pour placer la liste déroulante
	 *  @param var Nom de variable
	 *  @param map Données de combo
	 */
	private static void addSpinnerRow(LinearLayout ll, final String var,
			LinkedHashMap<String, String> map) {
		final ArrayList<String> values = new ArrayList<String>();
		Spinner spn = new Spinner(GS.ma);
		ArrayAdapter<String> adp = new ArrayAdapter<String>(GS.ma,
				android.R.layout.simple_spinner_item);
		Iterator<String> ite = map.keySet().iterator();

		while (ite.hasNext()) {
			String s = ite.next();
			adp.add(s);
			values.add(map.get(s));
		}
		adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adp);

		// Sélectionne la valeur courante
		for (int i = 0; i < values.size(); i++) {

			if (VarMgr.htSfVar.get(var).equals(values.get(i))) {
				spn.setSelection(i);
				break;

			}
		}
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Mémorise la valeur courante
				VarMgr.htSfVar.put(var, values.get(pos));
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// Ajoute à la zone linéaire
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ll.addView(spn, layoutParams);
	}

	/**
	 *  Ajoute une seule ligne dans une fenêtre.
	 *  @param tl Table
	 *  @param name Nom
	 */
	private static void addLine(TableLayout tl, String name) {
		Context context = CustomApplication.getStaticContext();
		int dp5 = GS.ma.getResources().getDimensionPixelSize(RR.getId("dimen.dp5"));

		// Fait une ligne
		TableRow tr = new TableRow(context);
		tr.setGravity(Gravity.CENTER_VERTICAL);
		tr.setBackgroundColor(ContextCompat.getColor(GS.ma,
				RR.getId("color.settingsLineBack")));

		// Crée une unique représentation de ligne
		TextView tv = new TextView(context);
		tv.setText(name);
		tv.setPadding(dp5, 0, dp5, 0);
		tv
				.setTextAppearance(context,
						android.R.style.TextAppearance_Small);
		tv.setTextColor(ContextCompat.getColor(GS.ma,
				RR.getId("color.settingsLineText")));

		// Exécute une disposition de ligne
		tr.addView(tv);

		// Génère une ligne
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, dp5, 0, dp5);
		tl.addView(tr, layoutParams);
	}

	/**
	 *  Applique les réglages courants.
	 */
	public static void reflectValue() {
		// Vitesse texte
		TextMgr.getInstance().setSpeedDefault(getTextSpeed());

		// Taille de caractères
		TextMgr.getInstance().changeFontDefault();

		// Volume
		SoundMgr.flushVolume();

		// Réglage de niveau de passage
		setSkipLevel(getSkipLevel());

		// Redéfinit la qualité image
		if (imageQualityPre != getImageQuality()) {
			Graphicer.resetBitmapFactoryOptions();
		}
	}

	// ---- Réglages ----

	/**
	 *  Retourne le paramètre Volume BGM.
	 */
	public static int getBgmVolume() {
		String value = PersistentMgr.getConfig(CD.CONFIG_PROP_BGM_VOLUME);
		
		// La valeur n'a pas encore été mémorisée
		if (value.equals("")) {
			return 50;
			
		} else {
			return Integer.parseInt(value) * 10;
			
		}
	}

	/**
	 *  Mémorise le paramètre BGM Volume
	 */
	public static void setBgmVolume(int vol) {
		PersistentMgr.putConfig(CD.CONFIG_PROP_BGM_VOLUME, Integer.toString(vol), false);
	}

	/**
	 *  Retourne le volume de son de personnage.
	 */
	public static int getCharaVolume(String name) {
		int idx = getCharaIndex(name);
		String value = PersistentMgr.getConfig(CD.CONFIG_PROP_SE_CHARA_VOLUME_ + idx);
		
		// La valeur n'a pas encore été mémorisée
		if (value.equals("")) {
			return 50;
		} else {
			return Integer.parseInt(value) * 10;
		}
	}

	/**
	 *  Retourne l'index du nom du personnage. 0 si pas trouvé un.
	 */
	public static int getCharaIndex(String name) {
		if (name == null) {
			return 0;
		}
		String nm;

		for (int idx = 0; (nm = PersistentMgr.getConfig(CD.CONFIG_PROP_SE_CHARA_NAME_ + idx)).equals("") == false; idx++) {

			if (name.equals(nm)) {
				return idx;
			}
		}
		return 0;
	}

	/**
	 *  Retourne le nom du personnage.
	 */
	public static String getCharaName(int idx) {
		String name = PersistentMgr.getConfig(CD.CONFIG_PROP_SE_CHARA_NAME_ + idx);
		
		// Nom introuvable : utilise le premier personnage
		if (name == null) {
			name = PersistentMgr.getConfig(CD.CONFIG_PROP_SE_CHARA_NAME_ + "0");
		}
		return name;
	}

	/**
	 *  Mémorise le volume du personnage.
	 */
	public static void setCharaVolume(String name, int vol) {
		int idx = getCharaIndex(name);
		PersistentMgr.putConfig(CD.CONFIG_PROP_SE_CHARA_VOLUME_ + idx, Integer.toString(vol), false);
	}

	/**
	 *  Retourne la vitesse texte.
	 *  @return 0~6[Lent Rapide]
	 */
	public static int getTextSpeed() {
		String value = PersistentMgr.getConfig(CD.CONFIG_PROP_TEXT_SPEED);
		if (value.equals("")) {
			return 3;
		} else {
			return Integer.parseInt(value);
		}
	}

	/**
	 *  Mémorise la vitesse texte.
	 */
	public static void setTextSpeed(int speed) {
		PersistentMgr.putConfig(CD.CONFIG_PROP_TEXT_SPEED, Integer.toString(speed), false);
	}

	/**
	 *  Retourne la taille de caractères.
	 *  @return 0~4[Small Large]
	 */
	public static int getFontSize() {
		String value = PersistentMgr.getConfig(CD.CONFIG_PROP_FONT_SIZE);
		if (value.equals("")) {
			return 2;
		} else {
			return Integer.parseInt(value);
		}
	}

	/**
	 *  Mémorise la taille de caractères.
	 *  @param size Taille 0~4[Small Large]
	 */
	public static void setFontSize(int size) {
		PersistentMgr.putConfig(CD.CONFIG_PROP_FONT_SIZE, Integer.toString(size), false);
	}

	/**
	 *  Fonction de rapport de taille de caractères.
	 */
	public static float fontSizeRatio() {
		float ratio = 1.0f;
		int fontSize = getFontSize();

		if (fontSize == 0) {
			ratio = 0.7f;
		} else if (fontSize == 1) {
			ratio = 0.85f;
		} else if (fontSize == 3) {
			ratio = 1.2f;
		} else if (fontSize == 4) {
			ratio = 1.4f;
		}
		return ratio;
	}

	/**
	 *  Retourne la qualité image.
	 *  @return 0~3[Basse Haute]
	 */
	public static int getImageQuality() {
		String value = PersistentMgr.getConfig(CD.CONFIG_PROP_IMAGE_QUALITY);
		
		// La valeur n'a pas encore été mémorisée
		if (value.equals("")) {
			return 3;
			
		} else {
			return Integer.parseInt(value);
			
		}
	}

	/**
	 *  Mémorise la qualité image.
	 *  @param level Niveau 0~3[Basse Haute]
	 */
	public static void setImageQuality(int level) {
		PersistentMgr.putConfig(CD.CONFIG_PROP_IMAGE_QUALITY, Integer.toString(level), false);
	}

	/**
	 *  Retourne si la vibration est activée.
	 */
	public static boolean isVibration() {
		String value = PersistentMgr.getConfigGlobal(CD.CONFIG_PROP_VIBRATION);
		return value.equals("")
				|| value.equals(CD.ON);
	}

	/**
	 *  Mémorise si la vibration est activée.
	 */
	public static void setVibration(boolean b) {
		if (b) {
			PersistentMgr.putConfigGlobal(CD.CONFIG_PROP_VIBRATION, CD.ON, false);
		} else {
			PersistentMgr.putConfigGlobal(CD.CONFIG_PROP_VIBRATION, CD.OFF, false);
		}
	}

	/**
	 *  Retourne si la sélection se fait par appui long.
	 */
	public static boolean isSelectLongTap() {
		String value = PersistentMgr.getConfigGlobal(CD.CONFIG_PROP_SELECT_TAP);
		
		return value.equals(CD.ON);
	}

	/**
	 *  Mémorise si la sélection se fait par appui long.
	 */
	public static void setSelectTap(boolean b) {
		if (b) {
			PersistentMgr.putConfigGlobal(CD.CONFIG_PROP_SELECT_TAP, CD.ON, false);
		} else {
			PersistentMgr.putConfigGlobal(CD.CONFIG_PROP_SELECT_TAP, CD.OFF, false);
		}
	}

	/**
	 *  Doit afficher ou pas Informations acheteur
	 */
	public static boolean isShopInfo() {
		String value = PersistentMgr.getConfig(CD.CONFIG_PROP_SHOP_INFO);
		return value.equals("")
				|| value.equals(CD.ON);
	}

	/**
	 *  Mémorise si les informations acheteur doivent être affichées
	 */
	public static void setShopInfo(boolean b) {
		if (b) {
			PersistentMgr.putConfig(CD.CONFIG_PROP_SHOP_INFO, CD.ON, false);
		} else {
			PersistentMgr.putConfig(CD.CONFIG_PROP_SHOP_INFO, CD.OFF, false);
		}
	}

	/**
	 *  Retourne si l'effet universel est activé
	 */
	public static boolean isUniversalEffect() {
		String value = PersistentMgr.getConfigGlobal(CD.CONFIG_PROP_UNIVERSAL_EFFECT);
		return value.equals("")
				|| value.equals(CD.ON);
	}

	/**
	 *  Mémorise si l'effet universel est activé
	 */
	public static void setUniversalEffect(boolean b) {
		if (b) {
			PersistentMgr.putConfigGlobal(CD.CONFIG_PROP_UNIVERSAL_EFFECT, CD.ON, false);
		} else {
			PersistentMgr.putConfigGlobal(CD.CONFIG_PROP_UNIVERSAL_EFFECT, CD.OFF, false);
		}
	}

	/**
	 * Retourne si l'affichage se fait à la taille d'origine
	 */
	public static boolean isOrgSize() {
		String value = PersistentMgr.getConfig(CD.CONFIG_PROP_ORG_SIZE);
		
		return value.equals(CD.ON);
	}

	/**
	 *  Mémorise si l'affichage se fait à la taille d'origine.
	 */
	public static void setOrgSize(boolean b) {
		if (b) {
			PersistentMgr.putConfig(CD.CONFIG_PROP_ORG_SIZE, CD.ON, false);
		} else {
			PersistentMgr.putConfig(CD.CONFIG_PROP_ORG_SIZE, CD.OFF, false);
		}
	}

	/**
	 *  Retourne si le texte non encore lu est passé
	 */
	public static boolean isSkipNotYet() {
		String value = PersistentMgr.getConfig(CD.CONFIG_PROP_SKIP_NOT_YET);
		
		return value.equals(CD.ON);
	}

	/**
	 *  Mémorise si le texte non encore lu est passé.
	 */
	public static void setSkipNotYet(boolean b) {
		if (b) {
			PersistentMgr.putConfig(CD.CONFIG_PROP_SKIP_NOT_YET, CD.ON, false);
		} else {
			PersistentMgr.putConfig(CD.CONFIG_PROP_SKIP_NOT_YET, CD.OFF, false);
		}
	}

	/**
	 *  Retourne le niveau de passage.
	 *  @return 0~2
	 */
	public static int getSkipLevel() {
		String value = PersistentMgr.getConfig(CD.CONFIG_PROP_SKIP_LEVEL);
		
		// La valeur n'a pas encore été mémorisée
		if (value.equals("")) {
			return 2;
			
		} else {
			return Integer.parseInt(value);
			
		}
	}

	/**
	 *  Mémorise le niveau de passage.
	 *  @param level Niveau 0~2
	 */
	public static void setSkipLevel(int level) {
		PersistentMgr.putConfig(CD.CONFIG_PROP_SKIP_LEVEL, Integer.toString(level), false);
		
		// Restaure le niveau d'image pendant le passage
		if (GS.ma instanceof GameMainActivity && StepExecuter.isSkipModeNow()) {
			SM.imageLevelRestoreBySkipOff(false);
			
		}
		if (level == 0) {
			SM.inSampleSizeSkip = 4;
		}
		if (level == 1) {
			SM.inSampleSizeSkip = 2;
		}
		if (level == 2) {
			SM.inSampleSizeSkip = 1;
		}
		if (GS.ma instanceof GameMainActivity && StepExecuter.isSkipModeNow()) {
			SM.imageLevelDownBySkipOn();
			
		}
	}

	/**
	 *  Retourne si le message de manque de mémoire doit être affiché
	 */
	public static boolean isOOMMessage() {
		String value = PersistentMgr.getConfig(CD.CONFIG_PROP_OOM_MESSAGE);
		return !value.equals(CD.OFF);
	}

	/**
	 *  Mémorise si le message de manque de mémoire doit être affiché
	 */
	public static void setOOMMessage(boolean b) {
		if (b) {
			PersistentMgr.putConfig(CD.CONFIG_PROP_OOM_MESSAGE, CD.ON, false);
		} else {
			PersistentMgr.putConfig(CD.CONFIG_PROP_OOM_MESSAGE, CD.OFF, false);
		}
	}

	/**
	 *  Vérifie si le scénario lié à la carte SD est utilisé.
	 *  @return VRAI=Utilisation|FAUX=Pas d'utilisation
	 */
	public static boolean isSdBindingScenario() {
		return !PersistentMgr.getTitleIni(CD.TITLE_INI_PROP_SD_BIND_SCENARIO).toUpperCase().equals(CD.OFF);
	}

	/**
	 *  Réduit le niveau de la qualité image.
	 */
	public static void reduceImageQuality() {
		int level = getImageQuality();
		if (--level < 0) {
			return;
		}
		setImageQuality(level);
	}
}
