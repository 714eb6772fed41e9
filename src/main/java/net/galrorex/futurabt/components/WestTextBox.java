/*
 * Shows read-only, word-wrapped text in a scroll pane that fills an AWT panel, and passes text
 * changes through to it.
 */
package net.galrorex.futurabt.components;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Panel;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class WestTextBox extends Panel
{
	private static final long serialVersionUID = 1L;
	private JTextArea m_textArea;
	
	public JTextArea getTextArea()
	{
		return m_textArea;
	}
	
	public WestTextBox()
	{
		m_textArea = new JTextArea();
		
		m_textArea.setEditable(false);
		m_textArea.setLineWrap(true);
		m_textArea.setWrapStyleWord(true);
		m_textArea.setMargin(new Insets(10,10,10,10));
		
		// ALWAYS_UPDATE moves the caret on every document change, even ones made off the event
		// thread, so appended text keeps the view scrolled to the end.
		DefaultCaret caret = (DefaultCaret)m_textArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        
		JScrollPane scrollPane = new JScrollPane(m_textArea);
		setLayout(new BorderLayout());
		// With no constraint, BorderLayout puts the scroll pane in the center, so it fills the
		// panel.
		add(scrollPane);
	}
	
	public void setText(String t)
	{
		m_textArea.setText(t);
	}
	
	public void append(String text)
	{
		m_textArea.append(text);
	}
	
	public void appendLine(String text)
	{
		m_textArea.append(text + "\n");
	}
	
	public void clear()
	{
		this.setText("");
	}
}
