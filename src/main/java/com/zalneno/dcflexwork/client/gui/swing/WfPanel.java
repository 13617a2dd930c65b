/*
 * A base panel with the shared font and a background chosen by the constructor, plus two extras.
 * setGuiStatutas_Property walks the component tree and enables or disables text components,
 * buttons and combo boxes, then calls setGuiStatus_Property, an empty hook for subclasses. The
 * image and path constructors use a null layout and a white background, and paintComponent
 * stretches the optional image over the panel after the normal background.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Toolkit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public class WfPanel extends JPanel {
	public WfPanel(){
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	public WfPanel(int type){
		this.setFont(GlobalResource.DEFAULT_FONT);
		// Types 0 and 1 both give light blue; any other value gives light grey.
		if(type==0)setBackground(new Color(202, 228, 248));
		else if(type==1)setBackground(new Color(202, 228, 248));
		else this.setBackground(new Color(244, 244, 244));
	}
	
	public WfPanel(LayoutManager layout){
		super(layout);
		this.setFont(GlobalResource.DEFAULT_FONT);
		this.setBackground(new Color(244, 244, 244));
	}
	/**
	 * @期望 通过设置此类及其子类的绑定变量值设置界面状态
	 * @返回 无
	 * @参数 obj:是要进行设置状态的类；bflay：设置状态
	 * */
	public void setGuiStatutas_Property(Container obj,boolean bflay){
		int iComponent=obj.getComponentCount();
		for(int i=0;i<iComponent;i++){
			Component comp=obj.getComponent(i);
			// JButton is an AbstractButton, so buttons are handled in this branch.
			if ((comp instanceof JTextComponent)
					|| (comp instanceof AbstractButton)) {
				//文本框和按钮变为灰色
				if (comp instanceof JButton) {
					JButton btn=(JButton)comp;
					String stxt=btn.getText();
					// Buttons labelled 取消 or 关闭 are hidden when disabling and left as they are
					// when enabling.
					if(stxt.equals("取消")||stxt.equals("关闭")){
						if(!bflay)
							comp.setVisible(bflay);
						continue;
					}else if(stxt.equals("确认")){
						// A 确认 button is relabelled 关闭 whatever the value of bflay, and its
						// enabled state is left alone; on later calls it is handled as 关闭.
						btn.setText("关闭");
						continue;
					}
				}
				
				comp.setEnabled(bflay);
			} else if (comp instanceof JComboBox) {
				//JComboBox，变为灰色
				comp.setEnabled(bflay);
			} else if (comp instanceof JComponent) {
				// Other JComponents, such as nested panels, are walked recursively.
				Container sub = (Container) comp;
				setGuiStatutas_Property(sub,bflay);
			}
		}
		// The hook runs on this panel once per level walked; for example, a panel holding one
		// nested JPanel calls it twice.
		setGuiStatus_Property();
	}
	
	//该方法供各子类实现具体的页面状态设置代码
	public void setGuiStatus_Property(){
		return;
	}
	
	
	
	
	//下面是背景图片相关
	private Image backImg=null;
	/**
	 * @期望 在Panel上填充颜色，并可填充背景图片
	 * @返回 无
	 * @参数 Image _backimg:要填充的背景图片
	 * */
	public WfPanel(Image _backimg) {
		// With a null layout, children need explicit bounds.
		this.setLayout(null);
		this.setBackground(Color.white);
		this.backImg=_backimg;
	}
	/**
	 * @期望 设置背景图片
	 * @返回 无
	 * @参数 Image img:要填充的背景图片
	 * */
	public void setImage(Image img){
		this.backImg=img;
	}
	/**
	 * @期望 通过方法获取背景图片
	 * @返回 image
	 * @参数 无
	 * */
	public Image getImage(){
		return backImg;
	}
	
	/**
	 * @期望 在Panel上填充颜色，并可填充背景图片
	 * @返回 无
	 * @参数 String _backimgPath:背景图片的路径
	 * */
	public WfPanel(String _backimgPath) {
		this.setLayout(null);
		this.setBackground(Color.white);
		setImagePath(_backimgPath);
	}
	/**
	 * @期望 按路径设置背景图片
	 * @返回 无
	 * @参数 String _backimgPath:背景图片的路径，为null时清除背景图片
	 * */
	public void setImagePath(String _backimgPath) {
		// Toolkit.getImage may load the file later; passing this as the observer in paintComponent
		// repaints once it arrives.
		if (_backimgPath != null) {
			// 文件转化Image
			backImg = Toolkit.getDefaultToolkit().getImage(_backimgPath);
		} else {
			backImg = null;
		}
	} 
	
	/**
	 * @期望 显示背景图片
	 * @返回 无
	 * @参数 Graphics:屏幕封装类
	 * */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// No image is drawn while backImg is null; otherwise it is stretched to the current width
		// and height on each paint.
		if (backImg != null)
			g.drawImage(backImg, 0, 0, this.getWidth(), this.getHeight(), this);
	}

}
