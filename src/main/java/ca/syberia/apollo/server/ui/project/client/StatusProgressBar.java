package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;

/**
 * Uses some HTML and CSS tricks to make a progress bar of up to three colours
 * interpretation: Green -> percentage good
 *                 Red (or Yellow) -> bad, not good
 *                 White -> not in place
 * Parameters are  percent good (in context, really 
 *                 percent which is in service or percent in place)
 *                 percent which is good plus bad; the rest is white
 * 
 * Hence 50, 70    would mean 50 percent in service, 70 percent in "place"
 */
public class StatusProgressBar 
{
   // style determines if red or yellow are deployed if widget does not satisfy green or white means
	public static Grid makeProgressBar( int widthGreen, int greenAndBad, boolean style ) 
    {
       // style determines if red or yellow are deployed
       String bad = "progressBarRed";
       // style true switches the bad colour from red to yellow.
       if ( style )
       {
           bad = "progressBarYellow";
       }
       
       // greenAndBad 0 gives an all white bar whatever widthGreen is. 100 means no white, so
       // widthGreen alone splits green from bad. Neither value is clamped to 0..100.
       switch ( greenAndBad )
       {
           case 0:
        	   return makeSingleColorProgressBar( "progressBarWhite");
               
           case 100:
              switch ( widthGreen )
              {
                  case 100:
                      return makeSingleColorProgressBar( "progressBarGreen" );
                  case 0:
                	  return makeSingleColorProgressBar( bad );
                  default:
                      return makeTwoColorProgressBar( widthGreen, "progressBarGreen", bad );
              }              
              
           default:
              switch ( widthGreen )
              {
                  case 0:
                      // No green, so the bad colour fills greenAndBad percent and white the rest.
                      return makeTwoColorProgressBar( greenAndBad, bad, "progressBarWhite");  
                  case 100:
                      // All of the in-place share is green, so only green and white are drawn.
                      return makeTwoColorProgressBar( greenAndBad, "progressBarGreen", "progressBarWhite");
                  default:
                      // Here widthGreen is a share of greenAndBad, not of the whole bar.
                      return makeThreeColorProgressBar( widthGreen, greenAndBad, "progressBarGreen", bad, "progressBarWhite");  
              }
        }
    }

   private static Grid makeSingleColorProgressBar(String colorStyle) {

    // Create a Grid Widget
    Grid pBar = new Grid(1, 1);
    // Fill whole width
    pBar.setWidth("100%");
    // No spacing or padding, so the cells touch and read as one bar.
    pBar.setCellSpacing(0);
    pBar.setCellPadding(0);
    // put in "." to make space
    pBar.setWidget(0, 0, new HTML("."));

    // set styles using css
    pBar.getCellFormatter().setStyleName(0, 0, colorStyle);
    // fill whole grid with one colour
    pBar.getCellFormatter().setWidth(0, 0, "100%");
    return pBar;
 }
   
   private static Grid makeTwoColorProgressBar(int widthGreen, String colorStyle1, String colorStyle2) 
   {
       // Create a Grid Widget
       Grid pBar = new Grid(1, 2);
       // Fill whole width
       pBar.setWidth("100%");
       pBar.setCellSpacing(0);
       pBar.setCellPadding(0);
       // put in "." to make space
       pBar.setWidget(0, 0, new HTML("."));
       pBar.setWidget(0, 1, new HTML("."));

       // set styles using css
       pBar.getCellFormatter().setStyleName(0, 0, colorStyle1);
       pBar.getCellFormatter().setStyleName(0, 1, colorStyle2);
       // width of the first bar; the second bar takes the rest
       pBar.getCellFormatter().setWidth(0, 0, String.valueOf( widthGreen ) + "%");

       return pBar;
    }


   /**
    * Green gets widthGreen percent of greenAndBad, white gets 100 minus greenAndBad, and bad is
    * left unsized to take the rest.
    */
   private static Grid makeThreeColorProgressBar( int widthGreen, int greenAndBad, 
		   	                                      String colorStyle1, 
		   	                                      String colorStyle2, 
		   	                                      String colorStyle3) 
   {
       // Create a Grid Widget
       Grid pBar = new Grid(1, 3);
       // Fill whole width
       pBar.setWidth("100%");
       pBar.setCellSpacing(0);
       pBar.setCellPadding(0);
       // put in "." to make space
       pBar.setWidget(0, 0, new HTML("."));

       // set styles using css
       pBar.getCellFormatter().setStyleName(0, 0, colorStyle1);
       // width of the green bar
       // greenAndBad is percentage of "red" plus green. However here we want the
       // percent of width for green
       int greenWidth = widthGreen * greenAndBad / 100;
       // never make the green bar zero width
       if ( greenWidth == 0 )
       {
           // Integer division truncates; for example 1 and 50 give 0, which is raised to 1% so
           // some green always shows.
           greenWidth += 1;
       }
       // Example: 50 and 70 give 50*70/100 = 35% green, white gets 100-70 = 30%, and the bad cell
       // takes the remaining 35%.
       pBar.getCellFormatter().setWidth(0, 0, String.valueOf( greenWidth ) + "%");
        
       // bad bar, which might be all of the non-green bar
       pBar.setWidget(0, 1, new HTML("."));
       // set styles using css
       pBar.getCellFormatter().setStyleName(0, 1, colorStyle2 );
       // width of the bad bar is left unset
       
       // now position the white bit
       pBar.setWidget(0, 2, new HTML("."));
       // set styles using css
       pBar.getCellFormatter().setStyleName(0, 2, colorStyle3 );
       // width of the white bar, which is 100 minus greenAndBad
       pBar.getCellFormatter().setWidth(0, 2, String.valueOf( 100 - greenAndBad )  + "%");

       return pBar;
    }
}
