/* Stand-in for a third-party script evaluator (not available): editor for a script, with the offered fields to insert at the caret and a preview of the result for the fields' sample values. */
package de.heidler_strichcode.pegasus.evaluator.gui;

import de.heidler_strichcode.pegasus.api.util.PegasusIcon;
import de.heidler_strichcode.pegasus.evaluator.bo.PegasusEvaluator;
import de.heidler_strichcode.pegasus.evaluator.vo.EvaluatorOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EvaluatorEditorPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> fields;
	private EvaluatorOptions options = EvaluatorOptions.DEFAULT;

	private final JTextArea scriptArea;
	private final JList<String> fieldList;
	private final JTextField previewField;
	private final JLabel markLabel;

	/**
	 * @param script the script to edit (null is an empty script)
	 * @param fields the fields the script may use, each with a sample value for the preview
	 */
	public EvaluatorEditorPanel(String script, Map<String, Object> fields) {
		super(new BorderLayout(5, 5));
		this.fields = (fields == null) ? new LinkedHashMap<>() : new LinkedHashMap<>(fields);

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		markLabel = new JLabel("Script evaluator");
		add(markLabel, BorderLayout.NORTH);

		scriptArea = new JTextArea(script == null ? "" : script, 6, 50);
		scriptArea.setLineWrap(true);
		add(new JScrollPane(scriptArea), BorderLayout.CENTER);

		fieldList = new JList<>(this.fields.keySet().toArray(new String[0]));
		fieldList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					insertSelectedField();
			}
		});
		JButton insertButton = new JButton("Insert");
		insertButton.addActionListener(e -> insertSelectedField());
		JPanel fieldPanel = new JPanel(new BorderLayout(5, 5));
		fieldPanel.setBorder(BorderFactory.createTitledBorder("Fields"));
		JScrollPane fieldScroll = new JScrollPane(fieldList);
		fieldScroll.setPreferredSize(new Dimension(150, 100));
		fieldPanel.add(fieldScroll, BorderLayout.CENTER);
		fieldPanel.add(insertButton, BorderLayout.SOUTH);
		add(fieldPanel, BorderLayout.EAST);

		previewField = new JTextField();
		previewField.setEditable(false);
		JPanel previewPanel = new JPanel(new BorderLayout(5, 5));
		previewPanel.add(new JLabel("Result:"), BorderLayout.WEST);
		previewPanel.add(previewField, BorderLayout.CENTER);
		add(previewPanel, BorderLayout.SOUTH);

		scriptArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updatePreview();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updatePreview();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updatePreview();
			}
		});
		updatePreview();
	}

	/** the mark follows PegasusIcon's setting at the time the panel is shown */
	@Override
	public void addNotify() {
		super.addNotify();
		markLabel.setVisible(PegasusIcon.getInstance().isShow());
	}

	/** undefined fields evaluate to "" (true) or stay as written (false) in the preview */
	public void setUndefAsEmpty(boolean undefAsEmpty) {
		options = options.undefAsEmpty(undefAsEmpty);
		updatePreview();
	}

	/** field names match with (true) or without (false) regard to case in the preview */
	public void setCaseSensitive(boolean caseSensitive) {
		options = options.caseSensitiveVars(caseSensitive);
		updatePreview();
	}

	public String getScript() {
		return scriptArea.getText();
	}

	private void insertSelectedField() {
		String name = fieldList.getSelectedValue();
		if (name == null)
			return;
		scriptArea.replaceSelection("${" + name + "}");
		scriptArea.requestFocusInWindow();
	}

	private void updatePreview() {
		previewField.setText(PegasusEvaluator.getInstance().parse(getScript(), fields, options));
	}
}
