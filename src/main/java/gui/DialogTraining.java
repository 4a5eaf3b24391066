/*
 * Builds a training window with input, label and classifier path panes, save and load buttons, and
 * a Run and About pair, and drives one training run each time Run is pressed. Run first checks
 * that the label image is 8-bit grayscale, then disables itself, brings an image window forward,
 * and creates a Processor that loads the input and label images. If an input image exists, a
 * non-modal confirmation dialog follows. Accepting it fills a dataset and starts Weka training;
 * cancelling it or closing it cancels the processor and enables Run again.
 */
package gui;

import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;
import genex.lib.parameters.ParamDefinitions;

import gui.components.ButtonGrp;
import gui.components.PathSelectionPane;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import inputreader.Processor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

import weka.core.Instances;

@SuppressWarnings("SpellCheckingInspection")
public class DialogTraining extends JDialog implements ActionListener {
    private static final long serialVersionUID = 1L;
    private Parameters params;

    private JTextField patternLab;

    private boolean processData;

    private ImagePlus gt;
    private ImagePlus img;
    private ImageStack[] imgResult;
    /**
     * Replaced on each Run click. The confirmation listeners read this field when they fire, so
     * they act on the processor of the latest run.
     */
    private Processor processor;

    private ButtonGrp startinfo;
    private JButton startBtn;
    private JButton saveBtn;
    private JButton loadBtn;
    private JButton infoBtn;

    private RunningMode mode;

    /**
     * @param parameters parameters holding the label file path and pattern
     * @return false when label file is not proper for training
     */
    private boolean verifyLabelFile(Parameters parameters) {
        boolean result = true;

        String labelPath = parameters.getPath(ParamDefinitions.Key.GT_DIR);
        String labelPattern = parameters.getPattern(ParamDefinitions.Key.GT_DIR);

        // The label path and pattern from the parameters select the image. Only the 8-bit
        // grayscale type passes, so an RGB label gets a warning and false is returned, which stops
        // Run from starting.
        ImageReader lblReader = new FileImgReader(new DataAccess(labelPath,labelPattern),true);
        ImagePlus img = lblReader.getImage();

        // confirm label file
        if(img.getType()!= ImagePlus.GRAY8){
            JOptionPane.showMessageDialog(null,StrDefs.RGB_LABEL_WARN,StrDefs.WARNING,JOptionPane.WARNING_MESSAGE);
            result = false;
        }

        return result;
    }

    private void windowToFront(Parameters params) {
        // The old title is read before the current image is checked. It is used only when ImageJ
        // has no current image, and an empty title brings no window forward.
        String oldTitle = params.getData(ParamDefinitions.Key.INPUT_DIR).getOldTitle();
        ImagePlus cur = WindowManager.getCurrentImage();
        if (cur != null) {
            String t = cur.getTitle();
            WindowManager.toFront((Frame) WindowManager.getWindow(t));
        }else{
            if(!oldTitle.isEmpty())
                WindowManager.toFront((Frame) WindowManager.getWindow(oldTitle));
        }
    }

    private void confirm(JButton startBtn){
        Frame f=null;
        // A null owner with modal set to false makes the dialog independent and non-blocking.
        // actionPerformed returns right after showing it, and all further work happens in the
        // button and window listeners.
        JDialog dialog = new JDialog(f,"Confirm data", false);
        // Closing the window with the frame control acts like the cancel button: Run is enabled
        // again and the processor is cancelled.
        dialog.addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent e) {
                startBtn.setEnabled(true);
                processor.cancel();
                super.windowClosing(e);
            }
        });
        Container cp = dialog.getContentPane();
        cp.setLayout(new BorderLayout());
        JLabel l = new JLabel(StrDefs.CONFIRM_DATA_SEL);

        cp.add(l,BorderLayout.NORTH);
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout());
        JButton yes = new JButton(StrDefs.USE_DATA);
        // closes the dialog and starts training on the confirmed data
        yes.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
                // The dataset is built only after the user accepts. startBtn is passed to the
                // trainer rather than being enabled here.
                Instances set = processor.datasetFiller();
                processor.wekaTrainer(set, startBtn);
            }
        });
        p.add(yes);
        JButton no = new JButton(StrDefs.CANCEL_SEL);
        no.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                startBtn.setEnabled(true);
                processor.cancel();
                dialog.dispose();
            }
        });
        p.add(no);
        cp.add(p,BorderLayout.SOUTH);

        dialog.pack();
        dialog.setLocationRelativeTo(null);//center win
        dialog.setVisible(true);
        dialog.toFront();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // run button
        if(e.getSource() == startBtn && verifyLabelFile(params)){
            startBtn.setEnabled(false);
            windowToFront(params);

            processor = new Processor(params);
            img = processor.getImg();
            // getGT receives the loaded input image, so the label image is fetched after the
            // input.
            gt = processor.getGT(img);

            // With no input image there is nothing to train on, so the button is enabled again
            // instead of asking for confirmation.
            if (img != null)
                confirm(startBtn);
            else
                startBtn.setEnabled(true);
        }

    }

    public DialogTraining(Parameters params){
        processData = true;
        mode = RunningMode.ANALYSIS;
        this.params = params;

        patternLab = new JTextField();

        startBtn = new JButton("Run");
        saveBtn = new JButton("Save");
        loadBtn = new JButton("Load");
        infoBtn = new JButton("About");

        // The visible window is this separate dialog, not the DialogTraining instance itself, so
        // every component is added to trainingPane.
        JDialog trainingPane = new JDialog();
        // A single column: each added pane or button group takes its own row and grows and fills
        // with the window.
        trainingPane.setLayout(new MigLayout("wrap 1","grow, fill, push",""));

        // first panel
        PathSelectionPane fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER, ParamDefinitions.Key.INPUT_DIR,"", false);
        trainingPane.add(fileDirSel);

        // second panel
        PathSelectionPane labelDirSel = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, ParamDefinitions.Key.GT_DIR,StrDefs.LABEL_PATH_TOOLTIP,false);
        trainingPane.add(labelDirSel);

        //third panel
        PathSelectionPane classifierSel = new PathSelectionPane(params,StrDefs.CLASSIFIER,ParamDefinitions.Key.CLASSIFIER_NAME,StrDefs.CLASSIFIER_SEL_TOOLTIP,true);
        trainingPane.add(classifierSel);

        ButtonGrp saveload = new ButtonGrp();
        saveload.hSetup(saveBtn,loadBtn);
        trainingPane.add(saveload);

        try {
            // If the system look and feel cannot be applied, the error is printed and the dialog
            // keeps the current look.
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }

        // run button
        startBtn.setBackground(Color.GREEN);
        startinfo = new ButtonGrp();

        // Only the Run button is registered with this listener. The Save, Load and About buttons
        // get no handler here.
        startBtn.addActionListener(this);
        startinfo.vSetup(startBtn,infoBtn);
        trainingPane.add(startinfo);

        trainingPane.pack();
        trainingPane.setVisible(true);
    }
}
