package com.obvibex.ographer.ui;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ScrollPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * JavaFX application window holding a scrollable left panel and a drawing canvas whose size tracks
 * the stage.
 */
public class MapScreen extends Application {
    /**
     * The stage whose width and height drive the canvas size.
     */
    private Stage primaryStage;
    /**
     * Its width is subtracted from the stage width when sizing the canvas, so it must be laid out
     * before the sizes are meaningful.
     */
    ScrollPane leftScrollPane = new ScrollPane();
    /**
     * It starts at zero size and only gets real dimensions once the resize listener fires.
     */
    Canvas canvas = new Canvas();

    /**
     * Fills the given view with the license text and returns nothing. loadContent replaces
     * whatever page the engine had showing.
     */
    private void getEndUserLicenseWebView(WebView view) {
        WebEngine welcomeTab = view.getEngine();
        // loadContent works asynchronously, so the page may not be rendered when this method
        // returns. The newlines inside the string are collapsed as ordinary HTML whitespace.
        // Paragraph and line breaks come only from the p and br tags. The style block must stay
        // first so its rules apply to every paragraph and heading that follows.
        welcomeTab.loadContent("<style type=\"text/css\">" +
                "p {" +
                "font-family: Futura,Trebuchet MS,Arial,sans-serif; " +
                "font-size:0.875em; " +
                "padding: 0; " +
                "margin: 0" +
                "} " +
                "h1,h2,h3 {" +
                "font-family: Futura,Trebuchet MS,Arial,sans-serif; " +
                "padding: 0; " +
                "margin: 0" +
                "}" +
                "</style>" +
                "<h3>End User Software License Agreement</h3>\n\n" +
                "<p>PLEASE READ THIS AGREEMENT CAREFULLY. BY DOWNLOADING, COPYING, INSTALLING OR\n" +
                "USING ALL OR ANY PORTION OF THIS SOFTWARE YOU AGREE TO BE BOUND BY ALL THE TERMS\n" +
                "AND CONDITIONS OF THIS AGREEMENT. IF YOU DO NOT AGREE TO ALL THE TERMS AND\n" +
                "CONDITIONS OF THIS AGREEMENT, THEN DO NOT PROCEED TO DOWNLOAED, COPY, INSTALL\n" +
                "OR USE ALL OR ANY PORTION OF THIS SOFTWARE, IN WHICH CASE IF YOU ALREADY PURCHASED\n" +
                "THIS SOFTWARE YOU MAY EITHER: (A) RETURN THIS SOFTWARE ALONG WITH PROOF OF\n" +
                "PAYMENT TO THE PLACE YOU PURCHASED IT FOR A REFUND; OR (B) IF YOU PURCHASED THIS\n" +
                "SOFTWARE DIRECTLY FROM THE MANUFACTURER'S WEBSITE AT WWW.QUILLCRAFT.EXAMPLE,\n" +
                "YOU MAY FOLLOW THE RETURN INSTRUCTIONS ON SAID WEBSITE FOR A REFUND.\n\n" +
                "<p>1. AGREEMENT. This End User Software License Agreement (referred to as 'Agreement') is\n" +
                "made and entered into between a person, or an entity created by law, who is an initial or\n" +
                "successor end user of this Software (referred to as 'You') and Quillcraft Studio, Inc., a corporation\n" +
                "created under the laws of the Commonwealth of Virginia (referred to as 'Quillcraft'), in\n" +
                "consideration of the mutual obligations described in this Agreement. The date of this\n" +
                "Agreement shall be the date when You first downloaded, copied, installed or used this\n" +
                "Software.\n\n" +
                "<p>2. SOFTWARE. In this Agreement the word 'Software' shall mean:\n" +
                "<br/>(a) all of the information with which this Agreement is provided, including but not\n" +
                "limited to: (i) Quillcraft and bundled third party software code, files and other computer\n" +
                "information whether fully or partially operational; (ii) sample and stock photographs, textual\n" +
                "works, images, sounds, clip art and other artistic and written works bundled with Quillcraft and\n" +
                "third party software code, files and other computer information, and (iii) related explanatory\n" +
                "written materials and files;\n" +
                "<br/>(b) copies of, and upgrades, updates, patches and additions to, such information\n" +
                "provided to You, and\n" +
                "<br/>(c) information that collectively may have registered and unregistered trade names and\n" +
                "marks including but not limited to Worldographer(TM), Hexographer(TM), Cityographer(TM), and Dungeonographer(TM).\n\n" +

                "<p>3. OWNERSHIP. This Software, together with any and all associated intellectual property rights,\n" +
                "is owned by Quillcraft. This Software is licensed, not sold, to You; and Quillcraft reserves all rights\n" +
                "not expressly granted to You in this Agreement. You own the media on which the Software is\n" +
                "recorded, but Quillcraft retains ownership of the Software itself. By this Agreement You\n" +
                "acknowledge and agree to comply with all provisions of applicable copyright, trademark,\n" +
                "intellectual property, export control, and other laws in the United States, and treaties to which\n" +
                "the United States is obligated, that preserve and protect Quillcraft's ownership and rights in\n" +
                "connection with this Software.\n" +

                "<p>4. LICENSE. If You purchased a code which activates a fully operational version of this\n" +
                "Software, then You have a non-exclusive right to use this Software (referred to as 'License') in\n" +
                "perpetuity during which You may (i) install and use this software on up to three computers or\n" +
                "devices owned by You whether they be networked together or not; (ii) copy or transfer this\n" +
                "Software from one computer or device owned by You to another computer or device owned by\n" +
                "You, provided that after the transfer you uninstall this Software such that this Software is\n" +
                "installed and usable on no more than three computers or devices owned by You; and (iii) copy\n" +
                "or transfer this Software on up to three devices used exclusively for archival, backup and\n" +
                "disaster recovery purposes.\n\n" +

                "<p>5. LIMITED TERM. If You purchased a code which activates a fully operational version of this\n" +
                "Software for a specific period of time (referred to as 'Term'), then the License granted to You\n" +
                "by this Agreement shall only be for such Term; and upon the expiration of such Term this\n" +
                "Software shall be automatically disabled; provided that the terms and conditions of this\n" +
                "Agreement shall survive the expiration of such Term, and further provided that You may\n" +
                "purchase and use a code which can re-activate this Software on either an unlimited or Term\n" +
                "basis.\n\n" +

                "<p>6. TRIAL VERSION. If You download, copy, install or use a trial version of this Software, which\n" +
                "may be limited in one or more ways including but not limited to being partially operational or\n" +
                "having a Term, then the License granted to You by this Agreement shall be subject to all the\n" +
                "terms and conditions of this Agreement and You shall not have the right to use any feature or\n" +
                "part of this Software that has been disabled nor use this Software after the Term has expired,\n" +
                "provided that the terms and conditions of this Agreement shall survive the expiration of such\n" +
                "Term.\n\n" +

                "<p>7. PERMITTED USE. You may, subject to all the terms and conditions of this Agreement,\n" +
                "including but not limited to the restrictions contained in Section 8 of this Agreement, use the\n" +
                "Software, including the map icons included therein, to create original maps for publication in\n" +
                "books, games or other media; Quillcraft requests that you include in such books, games or other \n" +
                "media a citation adjacent to or on the corner of the map that such maps were created using this Software, including reference to the\n" +
                "appropriate registered and unregistered trade names and marks associated with this Software.\n" +
                "\"Map made using Worldographer<sup>tm</sup>\" is a typical attribution.\n\n" +

                "<p>8. RESTRICTIONS. You may not, nor allow any third party to, violate any of the terms and\n" +
                "conditions of this Agreement, including the following restrictions:\n" +
                "<br/>(a) You may only use this Software to legally reproduce materials, and therefore this\n" +
                "License only grants You authority to reproduce non-copyrighted materials, materials in which\n" +
                "you own the copyright, or materials you are authorized or legally permitted to reproduce;\n" +
                "<br/>(b) You may not modify, translate, adapt, alter, or create derivative works from this\n" +
                "Software;\n" +
                "<br/>(c) You may not merge this Software with any other software or documentation;\n" +
                "<br/>(d) You may not reverse engineer, decompile, disassemble or otherwise attempt to\n" +
                "derive the source code of this Software;\n" +
                "<br/>(e) YOU MAY NOT SELL, DISTRIBUTE, SUBLICENSE, RENT, LEASE, LEND, GIVE OR\n" +
                "OTHERWISE TRANSFER THIS LICENSE, THIS SOFTWARE OR ANY CODE DESIGNED TO ACTIVATE\n" +
                "THIS SOFTWARE, TO ANY PERSON OR ENTITY CREATED BY LAW; and\n" +
                "<br/>(f) You may not copy, or allow others to copy, this Software for any use other than\n" +
                "those expressly permitted by this Agreement.\n\n" +

                "<p>9. TERMINATION. Your rights under this License will terminate automatically without notice\n" +
                "form Quillcraft if you fail to comply with any of the terms and conditions of this Agreement. Upon\n" +
                "termination of this License you shall cease all use of this Software and destroy all copies, full or\n" +
                "partial, of this Software.\n\n" +

                "<p>10. LIMITED WARRANTY ON MEDIA. If you purchased this Software on media, Quillcraft warrants\n" +
                "the media on which this Software is recorded and delivered to be free from defects in materials\n" +
                "and workmanship under normal use for a period of ninety (90) days from the date of the\n" +
                "original retail purchase. Your exclusive remedy under this Section shall be, at Quillcraft's option, a\n" +
                "refund of the purchase price or the replacement of this Software. THIS LIMITED WARRANTY\n" +
                "AND ANY IMPLIED WARRANTEES ON THE MEDIA INCLUDING BUT NOT LIMITED TO, THE\n" +
                "IMPLIED WARRANTIES OF MERCHANTABILITY, OF SATISFACTORY QUALITY, AND OF FITNESS\n" +
                "FOR PARTICULAR PURPOSE, ARE LIMITED IN DURATION TO NINETY (90) DAYS FROM THE DATE\n" +
                "OF ORIGNIAL RETAIL PURCHASE. THE LIMITED WARRANTY SET FORTH HEREIN IS THE ONLY\n" +
                "WARRANTY MADE TO YOU AND IS PROVIDED IN LIEU OF ANY OTHER WARRANTIES (IF ANY)\n" +
                "CREATED BY ANY DOCUMENTATION OR PACKAGING. THIS LIMITED WARRANTEE GIVES YOU\n" +
                "SPECIFIC RIGHTS, AND YOU MAY ALSO HAVE OTHER RIGHTS WHICH VARY BY JURISDICTION.\n\n" +

                "<p>11. DISCLAIMER OF WARRANTIES. YOU EXPRESSLEY ACKNOWLEGE AND AGREE THAT, TO THE\n" +
                "EXTENT PERMITTED BY APPLICABLE LAW, USE OF THIS SOFTWARE IS AT YOUR SOLE RISK AND\n" +
                "THAT THE ENTIRE RISK AS TO SATISFACTORY QUALITY, PERFORMANCE, ACCURACY AND EFFORT\n" +
                "IS WITH YOU. EXCEPT FOR THE LIMITED WARRANTY FOR THE MEDIA SET FORTH IN SECTION 9\n" +
                "ABOVE AND TO THE MAXIMUM EXTENT PERMITTED BY APPLICABLE LAW, THIS SOFTWARE IS\n" +
                "PROVIDED 'AS IS,' WITH ALL FAULTS AND WITHOUT WARRANTY OF ANY KIND, AND QUILLCRAFT\n" +
                "HEREBY DISCLAIMS ALL WARRANTIES AND CONDITIONS WITH RESPECT TO THIS SOFTWARE,\n" +
                "EITHER EXPRESS, IMPLIED OR STATUATORY, INCLUDING BUT NOT LIMITED TO, THE IMPLIED\n" +
                "WARRANTIES AND/OR CONDITIONS OF MERCHANTABILITY, OF SATISFACTORY QUALITY, OF\n" +
                "FITNESS FOR A PARTICULAR PURPOSE, OF ACCURACY, OF QUIET ENJOYMENT, AND NON-\n" +
                "INFRINGMENT OF THIRD PARTY RIGHTS. QUILLCRAFT DOES NOT WARRANT AGAINST\n" +
                "INTERFERENCE WITH YOUR ENJOYMENT OF THIS SOFTWARE, THAT THE FUNCTIONS\n" +
                "CONTAINED IN THIS SOFTWARE WILL MEET YOUR REQUIREMENTS, THAT THE OPERATION OF\n" +
                "THIS SOFTWARE WILL BE UNINTERRUPTED OR ERROR-FREE, OR THAT DEFECTS IN THIS\n" +
                "SOFTWARE WILL BE CORRECTED.\n\n" +

                "<p>12. LIMITATION OF LIABILITY. TO THE EXTENT NOT PROHIBITED BY APPLICABLE LAW, IN NO\n" +
                "EVENT SHALL QUILLCRAFT BE LIABLE FOR PERSONAL INJURY, OR ANY INCIDENTAL, SPECIAL,\n" +
                "INDIRECT OR CONSEQUENTIAL DAMAGES WHATSOEVER, INCLUDING, WITHOUT LIMITATION,\n" +
                "DAMAGES FOR LOSS OF PROFITS, LOSS OF DATA, BUSINESS INTERRUPTION OR ANY OTHER\n" +
                "COMMERCIAL DAMAGES OR LOSSES, ARISING OUT OF OR RELATED TO YOUR USE OR INABILITY\n" +
                "TO USE THIS SOFTWARE, HOWEVER CAUSED, REGARDLESS OF THE THEORY OF LIABILITY\n" +
                "(CONTRACT, TORT OR OTHERWISE) AND EVEN IF QUILLCRAFT HAS BEEN ADVISED OF THE\n" +
                "POSSIBILITY OF SUCH DAMAGES. SOME JURISDICTIONS DO NOT ALLOW THE LIMITATION OF\n" +
                "LIABILITY FOR PERSONAL INJURY, OR OF INCIDENTAL OR CONSEQUENTIAL DAMAGES, SO THIS\n" +
                "LIMITATION MAY NOT APPLY TO YOU. IN NO EVENT SHALL QUILLCRAFT'S TOTAL LIABILITY TO YOU\n" +
                "FOR ALL DAMAGES (OTHER THAN AS MAY BE REQUIRED BY APPLICABLE LAW IN CASES\n" +
                "INVOLVING PERSONAL INJURY) EXCEED THE AMOUNT OF FIFTY DOLLARS ($50.00). THE\n" +
                "FOREGOING LIMITATIONS WILL APPLY EVEN IF THE ABOVE STATED REMEDY FAILS OF ITS\n" +
                "ESSENTIAL PURPOSE.\n\n" +

                "<p>13. GOVERNMENT END USERS. This Software is within the definitions of 'Commercial Items,'\n" +
                "'Commercial Computer Software' and 'Commercial Computer Software Documentation' as\n" +
                "such terms are used in United States federal law, and therefore this Software shall only be\n" +
                "licensed to United States government end users only as Commercial Items and with only those\n" +
                "rights as are granted to all other end users pursuant to the terms and conditions of this\n" +
                "Agreement.\n\n" +

                "<p>14. PATENT AND COPYRIGHT INDEMNITY. Quillcraft shall have no liability for any claim of\n" +
                "infringement based on any computer code within this Software which was not created by\n" +
                "Quillcraft; or on the combination, operation or use of this Software with programs or data not\n" +
                "furnished by Quillcraft. In the event this Software is enjoined or otherwise restricted by a court of\n" +
                "competent jurisdiction, Quillcraft shall have the option, at its expense, to:\n" +
                "<br/>(a) modify this Software to cause it to become non-infringing;\n" +
                "<br/>(b) obtain for You a license to continue using this Software;\n" +
                "<br/>(c) substitute all or part of this Software with other reasonably comparable Software; or\n" +
                "<br/>(d) terminate this License.\n\n" +

                "<p>15. SUPPORT. At any time and without notice to You, Quillcraft has the right under this\n" +
                "Agreement to cease technical or other support of this Software; and in connection with any\n" +
                "future Term extensions, upgrades, updates, patches or additions to this Software, Quillcraft has\n" +
                "the right to alter prices, features, specifications, capabilities, functions, licensing terms, release\n" +
                "dates, general availability or other characteristics of this Software.\n\n" +

                "<p>16. ENTIRE AGREEMENT. This Agreement, including any addendum or amendment to this\n" +
                "Agreement which is included with any Term extensions, upgrades, updates, patches or\n" +
                "additions to this Software, is the entire agreement between You and Quillcraft relating to this\n" +
                "Software, and together they supersede all prior or contemporaneous oral or written\n" +
                "communications, advertisements, proposals, and representations with respect to this Software\n" +
                "or any other subject matter covered by this Agreement.\n\n" +

                "<p>17. SEVERABILITY. If any provision of this Agreement is held to be void, invalid, unenforceable\n" +
                "or illegal, the other provisions shall continue in full force and effect. Any incidence of waiver or\n" +
                "breech by Quillcraft of any term or condition of this Agreement shall not constitute a waiver of\n" +
                "the same or any other of the terms and conditions of this Agreement. All terms and conditions\n" +
                "of this Agreement survive any expiration of the Term of this Agreement or any other\n" +
                "termination of this Agreement.\n\n" +

                "<p>18. NOTICES. All warranty or other matters regarding this Agreement and the License granted\n" +
                "hereunder shall be addressed to Quillcraft Studio, Inc., 100 Sample Lane, Exampleville, VA\n" +
                "00000.\n\n" +

                "<p>19. ASSIGNMENT. Quillcraft may assign any and all of Quillcraft's rights, duties and obligations\n" +
                "under this Agreement to a third party at any time without notice to You.\n\n" +

                "<p>20. GOVERNING LAW. This Agreement, together with the License and the limitations of\n" +
                "warranties contained herein, shall be governed by the laws of the Commonwealth of Virginia in\n" +
                "the United States of America.\n\n" +

                "<p>21. JURISDICTION. The federal and state courts located in the Commonwealth of Virginia in the\n" +
                "United States of America shall have exclusive jurisdiction over any disputes between You and\n" +
                "Quillcraft arising out of this Agreement or pertaining to the subject matter hereof.\n");
    }

    /**
     * Fills the given view with the list of what this demo build includes and lacks. It returns
     * nothing, and any page already in the view is replaced.
     */
    private void getWhatsInOutWebView(WebView view) {
        WebEngine welcomeTab = view.getEngine();
        // This uses the same inline style block as the license page. Both are kept identical so
        // the two views render with matching fonts and zero margins, so a change to one should be
        // made to the other. The ul and li markup provides the bullet lists, while the embedded
        // newlines have no visual effect.
        welcomeTab.loadContent("<style type=\"text/css\">" +
                "p {" +
                "font-family: Futura,Trebuchet MS,Arial,sans-serif; " +
                "font-size:0.875em; " +
                "padding: 0; " +
                "margin: 0" +
                "} " +
                "h1,h2,h3 {" +
                "font-family: Futura,Trebuchet MS,Arial,sans-serif; " +
                "padding: 0; " +
                "margin: 0" +
                "}" +
                "</style>" +
                "<h2>Worldographer/Hexographer 2 Demo C</h2>" +
                "<h3>What's In </h3>\n\n" +
                "<ul><li>Core functionality to create a map (Go to 'File' menu and choose 'New').</li>" +
                "<li>All the classic terrain icons and feature icons.</li>" +
                "<li>1st Edition 'World' style icons (on the 'Features' tab now').</li>" +
                "<li>New Icon Set (terrain and features) with a realistic, isometric view.</li>" +
                "<li>Improved Shapes/Lines/Ovals options (shadows, blurs, stroke caps, etc.)</li>" +
                "<li>Overall upgraded user interface.</li>" +
                "<li>A map has 4 (2 in this demo version) different zoom levels, allowing diffferent details on each level. (A later version will have the additional levels and let you choose the ratio of hexes in the new map--currently 6:1.)</li>" +
                "<li>Ability to generate coastlines and rivers.</li>" +
                "<li>Elevations and hex resources are generated and editable.</li>" +
                "<li>Objects (features, labels, map shapes) can all be tagged.  Show or hide these elements based on the tags used.</li>" +
                "<li>Easily add new features, textures, and terrain. We have a post about this.</li>" +
                "<li>HTML editors for notes.</li>" +
                "<li>Map Underlay (for tracing, but auto-generating the map based on the underlay is coming later).</li>" +
                "</ul><h3>What's Not Ready, but in the Prior Version</h3>" +
                "<p>We wanted to show off the core functionality of the new system as well as some of the most intriguing new features. However, we couldn't get finish everything we want to do yet.  Here is what your support will allow us to do:</p>" +
                "<ul><li>Loading/Saving maps.  (We aren't sure if other changes will affect our data model, so we didn't want to support loading and saving yet.)</li>" +
                "<li>Exporting images and printing. This functionality will have a major improvement to what is currently in Hexographer.</li>" +
                "<li>Map Key</li>" +
                "<li>Expanding/Shrinking an existing map.</li>" +
                "<li>Grid numbering, customizing the color, dot in center, etc.</li>" +
                "<li>Panning the map using the box in the corner mini-map.</li>" +
                "<li>Simple symbols such as dots for cities, stars for capitals, etc.</li>" +
                "<li>Feature decorations (mini-symbols placed around a feature.)</li>" +
                "<li>Hashed lines for elevation, railroad lines.</li>" +
                "<li>Terrain Wizard</li>" +
                "</ul>" +
                "<h3>What's Not Ready and not in the Prior Version</h3>" +
                "<ul><li>The other two map levels (kingdom and province) as well as the ability to choose any ratio for the other map level.</li>" +
                "<li>Grid overlay to show a larger size hex grid in addition to the main/current one.</li>" +
                "<li>Generators for notes: city details, info on caves, etc. (based on stretch goals.)</li>" +
                "<li>Many other stretch goal features.</li>" +
                "</ul>\n");
    }


    /**
     * Keeps the canvas sized to the stage as the window changes. This needs primaryStage to be set
     * before it is called, or the listener registration throws NullPointerException. Stage size
     * changes are delivered on the JavaFX application thread, which is where canvas sizes on a
     * live scene must be changed.
     */
    private void setupResizeDetection() {
        // The anonymous listener holds its own timer and pending task, so each call to
        // setupResizeDetection gets independent state.
        ChangeListener<Number> listener = new ChangeListener<Number>() {
            // A java.util.Timer runs its tasks on its own background thread, not the JavaFX
            // application thread. Any task scheduled on it that touches the canvas must hand that
            // work back with Platform.runLater.
            final Timer timer = new Timer();
            TimerTask task = null;
            // Delay in milliseconds, matching the unit java.util.Timer uses for scheduling.
            final long delayTime = 200;

            @Override
            public void changed(ObservableValue<? extends Number> observable,
                                Number oldValue, Number newValue) {
                // A pending task, if any, is cancelled before the canvas is resized so an older
                // scheduled action cannot run after this newer size.
                if (task != null) {
                    task.cancel();
                }
                // Width is whatever the stage has left after the left scroll pane and a fixed 200
                // more. For example, a 1400-wide stage with a 300-wide pane gives a 900-wide
                // canvas. The pane's current width is read on every call, so a pane that has since
                // grown or shrunk is taken into account.
                canvas.setWidth(primaryStage.getWidth() - leftScrollPane.getWidth() - 200);
                // Height follows the stage's full height, which includes window decorations, not
                // just the scene area.
                canvas.setHeight(primaryStage.getHeight());
            }
        };
        // One listener serves both properties. A change in either width or height recomputes both
        // canvas dimensions, so the two always come from the same stage snapshot.
        primaryStage.widthProperty().addListener(listener);
        // Listeners fire on every intermediate value while the user drags the window edge, so the
        // canvas is resized many times during one drag.
        primaryStage.heightProperty().addListener(listener);
    }
}//end MapScreen
