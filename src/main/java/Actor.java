/*
 * Converts between a set of text files and the binary MWactors.static file, in either direction.
 * "create" runs in a fixed order: transformBridges first turns the wing waypoints in inWing.txt
 * into cell rows in inBridgesReal.txt, then replaceAll reads those rows and the building, takeoff
 * and chief files and writes the binary sections. "extract" has extractInfo read a binary file
 * back in the same section order and write out*.txt files in the layout the create inputs use.
 * MapSize.txt supplies the map size used to flip y in both directions, and the instance counters
 * number the names that extractInfo writes. Any exception prints Error and exits with status -1.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class Actor
{
	private boolean replace = true;
	/**
	 * Running numbers for the names extractInfo writes: nstationary numbers the n_Static takeoff
	 * entries, buildings numbers the n_bld entries, and chiefs numbers road sections and the taxi
	 * and parking chiefs that follow the runway ones. They are instance fields, so further extract
	 * calls on the same instance would continue the numbering.
	 */
	private int nstationary = 0;
	private int buildings = 0;
	private int chiefs = 0;
 
    public static void main(String[] args)
    {
        System.out.println("Actors Static Lite v0.93");
        // isCorrect stays true for "create" alone or "extract" with a filename, and only then is
        // Done printed; otherwise usage is shown.
        boolean isCorrect = true;
        Actor actor = new Actor();
        if(args.length > 0)
        {
            if(args.length == 1)
            {
                if(args[0].equals("create"))
                {
                    // transformBridges must run first, since it writes inBridgesReal.txt, which
                    // replaceAll reads as its bridge input. A failure in either step exits the
                    // process, so Done is never printed after an error.
                    actor.transformBridges();
                    actor.replaceAll();
                }
                else
                {
                    isCorrect = false;
                }
            }
            else if(args.length == 2)
            {
                String filename = args[1];
                if(args[0].equals("extract"))
                    actor.extractInfo(filename);
                else
                    isCorrect = false;
            }
            else
            {
                isCorrect = false;
            }
        }
        else
        {
            isCorrect = false;
        }
        if(isCorrect)
            System.out.println("Done");
        else
            actor.usage();
    }

    private void usage()
    {
        System.out.println("Usage:");
        System.out.println("");
        System.out.println("java -jar Act create");
        System.out.println("   creates MWactors.static file from all in***.txt files");
        System.out.println("java -jar Act extract <filename>");
        System.out.println("   extracts info from <filename> in out***.txt files");
    }

    /**
     * Writes one text row per bridge to inBridgesReal.txt. Wing names under the first header are
     * matched to their property sections to get each wing's bridge code. Then each pair of
     * waypoint lines under a [name_Way] header becomes one bridge row in cell coordinates.
     */
    private void transformBridges()
    {
        System.out.println("Converting bridge file");
        try
        {
        	ArrayList bridgeList = new ArrayList();
        	ArrayList bridgeTypeList = new ArrayList();
            String lineSeparator = System.getProperty("line.separator");
            BufferedReader In = new BufferedReader(new FileReader("inWing.txt"));
            BufferedWriter Out = new BufferedWriter(new FileWriter("inBridgesReal.txt"));
            // Only the second line of MapSize.txt is used; it is the map size that flips every y
            // as mapsize - y.
            BufferedReader mapsizeread = new BufferedReader(new FileReader("MapSize.txt"));
            String line = mapsizeread.readLine();
            line = mapsizeread.readLine();
            float mapsize = Float.parseFloat(line);
            mapsizeread.close();
            line = null;
            // The first line, the header above the wing name list, is skipped. An empty file
            // leaves inBridgesReal.txt empty and so yields zero bridges.
            if (In.readLine() != null)
            {
            	do {
            		line = In.readLine();
            		if (line != null && !line.endsWith("]"))
            		{
            			// Splitting on single whitespace characters keeps an empty token for each
            			// indent space, so a line such as "  r0100" yields "", "" and "r0100", and
            			// the name is tokens[2].
            			String tokens[] = line.split("\\s");
            			bridgeList.add(tokens[2]);
            		}
            	} while (line != null && !line.endsWith("]"));
            	//Bridges found
            	for (int y = 0;y < bridgeList.size();y++)
            	{
            		if (line.contains((String)bridgeList.get(y)))
            		{
            			String propertyLine = In.readLine(); //Planes
            			propertyLine = In.readLine(); //Skill
            			propertyLine = In.readLine(); //Class
            			if (propertyLine.equals("  Class air.A_20C")) 
            				bridgeTypeList.add("32");
            			if (propertyLine.equals("  Class air.A_20G")) 
            				bridgeTypeList.add("64");
            			if (propertyLine.equals("  Class air.B_17D")) 
            				bridgeTypeList.add("128");
            			propertyLine = In.readLine(); //Fuel
            			propertyLine = In.readLine(); //weapons
            		}
                    // After this loop line holds the first "_Way]" header.
                    line = In.readLine();
            	}
            	// A _Way header with no matching wing leaves the previous code in force; before
            	// any match the code is 32.
            	int bridgecode = 32;
                do {
                	if (line.endsWith("]"))
                	{
                		for (int y = 0;y < bridgeList.size();y++)
                    	{
                			if (line.equals("["+bridgeList.get(y)+"_Way]"))
                			{
                				bridgecode = Integer.parseInt((String)bridgeTypeList.get(y));
                			}
                    	}
                	} 
                	else 
                	{
                         //Long Bridge
                		String startTokens[] = line.split("\\s");
                        // A waypoint line splits into "", "", the waypoint kind, x, y and the
                        // rest, so x and y are tokens 3 and 4. A start line and the line after it
                        // always form one bridge, so waypoints are consumed two at a time.
                        float x1 = Float.parseFloat(startTokens[3]);
                        float y1 = mapsize - Float.parseFloat(startTokens[4]);
                        String endTokens[] = In.readLine().split("\\s");
                        float x2 = Float.parseFloat(endTokens[3]);
                        float y2 = mapsize - Float.parseFloat(endTokens[4]);
                        // Deltas are counted in 200-unit cells. Both y cells are shifted down by
                        // one, as in the row written below, so the shift cancels out in deltaY.
                        int deltaX = (int)(x2 / 200F) - (int)(x1 / 200F);
                        int deltaY = (int)(y2 / 200F - 1.0F) - (int)(y1 / 200F - 1.0F);
                    	float blocksize = 200F;
                        int stepY = 0;
                        int stepX = 0;
                        // The step is the unit direction of travel in cells: along one axis when
                        // the other delta is zero, otherwise diagonal. A diagonal whose deltas
                        // differ in size only prints a warning and is still written. A bridge
                        // inside one cell has both deltas zero and takes the first branch with
                        // stepX -1.
                        if(deltaY == 0)
                        {
                            stepY = 0;
                            stepX = deltaX <= 0 ? -1 : 1;
                        } else
                        if(deltaX == 0)
                        {
                            stepX = 0;
                            stepY = deltaY <= 0 ? -1 : 1;
                        } else
                        {
                            if(Math.abs(deltaX) != Math.abs(deltaY))
                                System.out.println("LongBridge: wrong direction");
                            stepX = deltaX <= 0 ? -1 : 1;
                            stepY = deltaY <= 0 ? -1 : 1;
                        }
                        // The offset is how far the start lies from the centre of its cell, in
                        // cells, signed along the step. Example: x1 1050 is 5.25 cells, so with
                        // stepX 1 the offset is (0.25 - 0.5) / 1 = -0.25, and with stepX -1 it is
                        // 0.25. Bridges with no x step use the y fraction instead.
                        float offset = 0.0F;
                        if(stepX != 0)
                            offset = (x1 / blocksize - (int)(x1 / blocksize) - 0.5F) / stepX;
                        else
                            offset = (y1 / blocksize - (int)(y1 / blocksize) - 0.5F) / stepY;
                        // The row holds six space-separated fields: start cell x, start cell y,
                        // end cell x, end cell y, code and offset. replaceAll parses exactly these
                        // tokens in this order.
                        Out.write((new StringBuffer(String.valueOf((int)(x1 / blocksize)))).append(" ").append((int)(y1 / blocksize - 1.0F)).append(" ").append((int)(x2 / blocksize)).append(" ").append((int)(y2 / blocksize - 1.0F)).append(" ").append(bridgecode).append(" ").append(Float.toString(offset)).append(lineSeparator).toString());
                	}
                	line = In.readLine(); 
                } while (line != null);
            }
            In.close();
            Out.close();
        }
        catch(Exception e)
        {
            // Any failure, including a missing input file or a short line, stops the process here,
            // so replaceAll never runs on partial bridge output.
            System.out.println("Error");
            System.exit(-1);
        }
    }
    
    /**
     * Builds MWactors.static through one DataOutputStream in big-endian order: version marker,
     * bridges, takeoff points, building types and cells, then airfield roads. extractInfo reads
     * the sections back in exactly this order, so a write added or moved here needs the matching
     * read there.
     */
    public void replaceAll()
    {
        System.out.println("Creating *.static file");
        try
        {
    		ArrayList buildingTypeList = new ArrayList();
    		ArrayList buildingList = new ArrayList();
    		ArrayList buildingCells = new ArrayList();
    		ArrayList roadList = new ArrayList();
    		ArrayList bridgeList = new ArrayList();
    		ArrayList takeoffList = new ArrayList();
            DataOutputStream Out = new DataOutputStream(new FileOutputStream("MWactors.static"));
            BufferedReader Build = new BufferedReader(new FileReader("inBuildings.txt"));
            BufferedReader Chiefs = new BufferedReader(new FileReader("inChiefs.txt"));
            BufferedReader ChiefRoad = new BufferedReader(new FileReader("inChiefsRoad.txt"));
            BufferedReader NStationary = new BufferedReader(new FileReader("inNStationary.txt"));
            // extractInfo accepts only this value as the first int and rejects the file otherwise.
            Out.writeInt(-65535);
            BufferedReader In = new BufferedReader(new FileReader("inBridgesReal.txt"));
            System.out.println("Reading bridges");
        	 String line = "";
         	do {
        		 line = In.readLine();
         		if (line != null) {
         		bridgeList.add(line);
         		}
            } while (line != null);
         	// The count must come before the rows, which is why every row is buffered in
         	// bridgeList first.
         	Out.writeInt(bridgeList.size());
            In.close();
            In = null;
            System.out.println("Writing bridges");
            for(int y = 0; y < bridgeList.size(); y++)
            {
            	line = (String)bridgeList.get(y);
       		 	String tokens[] = line.split("\\s");
                // Each bridge takes five ints and one float, 24 bytes.
                Out.writeInt(Integer.parseInt(tokens[0]));
                Out.writeInt(Integer.parseInt(tokens[1]));
                Out.writeInt(Integer.parseInt(tokens[2]));
                Out.writeInt(Integer.parseInt(tokens[3]));
                Out.writeInt(Integer.parseInt(tokens[4]));
                Out.writeFloat(Float.parseFloat(tokens[5]));
            }
            System.out.println("Reading takeoff points");
            line = NStationary.readLine(); //Read [NStationary]
         	do {
          		 line = NStationary.readLine();
         		 if (line!=null) {
         		    takeoffList.add(line);
         		 }
            } while (line != null);
		    NStationary.close();
		    NStationary = null;
            System.out.println("Writing takeoff points");
		    // The takeoff class table has one entry, followed by the point count, when there are
		    // points, and none otherwise.
		    if (takeoffList.size() > 0) 
		    {
		    	Out.writeInt(1);
	            Out.writeUTF("com.maddox.il2.objects.air.Runaway");
	            Out.writeInt(takeoffList.size());
		    }
		    else 
		    {
		    	Out.writeInt(0);
		    }
            for(int y = 0; y < takeoffList.size(); y++)
            {
            	line = (String)takeoffList.get(y);
       		 	// Lines follow the "  n_Static class 1 x y z 0.0 null" layout that extractInfo
       		 	// writes. With the two empty indent tokens, x, y and z are tokens 5, 6 and 7.
       		 	String tokens[] = line.split("\\s");
                // A leading int 0 per point, which extractInfo reads and discards.
                Out.writeInt(0);
                Out.writeFloat(Float.parseFloat(tokens[5]));
                Out.writeFloat(Float.parseFloat(tokens[6]));
                Out.writeFloat(Float.parseFloat(tokens[7]));
            }
            System.out.println("Reading buildings");
            line = Build.readLine(); //Read [Buildings]
         	do { // Reading house
	         	line = Build.readLine();
	         	if (line!=null)
	         	{
	                // The type name runs from just after "_bld " (five characters) up to " 1 ".
	                // For "  0_bld Name 1 1050.00 ..." that gives "Name". Each new name gets the
	                // next index in buildingTypeList, so indexes follow first-seen order.
	                String name = null;
	                int c_id = line.indexOf("_bld");
	                int c_num = line.indexOf(" 1 ");
	         		name = line.substring( c_id + 5, c_num);
	         		if (!buildingTypeList.contains(name))
	         		{
	         			buildingTypeList.add(name);
	         		}
	         		int typeIndex = buildingTypeList.indexOf(name);
	         		// From " 1 " on, the tokens are that 1, x, y and the orientation, so fuel only
	         		// consumes the 1.
	         		line = line.substring(c_num); // Reading position and orientation
	         		StringTokenizer stringtokenizer = new StringTokenizer(line);
	         		int fuel = Integer.parseInt(stringtokenizer.nextToken());
	         		double x = Double.parseDouble(stringtokenizer.nextToken());
	         		double y = Double.parseDouble(stringtokenizer.nextToken());
	         		float orient = Float.parseFloat(stringtokenizer.nextToken());
	         		while (orient >= 360) orient = orient - 360;
	         		float fore = -1F * orient;
	         		// A position becomes a 200-unit cell plus the fraction of the cell scaled to
	         		// 0..32000, and the angle is negated and scaled so that 360 degrees is 32000.
	         		// Example: x 1050 gives x_cell 5 and x_block (5.25 - 5) * 32000 = 8000, and
	         		// orientation 90 gives fore -90 and yaw_block -8000.
	         		int x_cell = (int)(x / 200D);
	         		int y_cell = (int)(y / 200D);
	         		int x_block = (int)((x / 200D - x_cell) * 32000D);
	         		int y_block = (int)((y / 200D - y_cell) * 32000D);
	         		int yaw_block = (int)((fore * 32000F) / 360F);
	         		// The cell key puts y_cell in the high 16 bits and x_cell in the low 16.
	         		// Because & binds tighter than |, only x_cell is masked. buildingCells and
	         		// buildingList are parallel: the key at index i owns the word string at index
	         		// i.
	         		if(!buildingCells.contains(Integer.toString(y_cell << 16 | x_cell & 0xffff)))
	         		{
	         			buildingCells.add(Integer.toString(y_cell << 16 | x_cell & 0xffff));
	         			// Each building is two ints kept as text: yaw_block above the type index
	         			// masked to 15 bits, and y_block above x_block masked to 16 bits.
	         			buildingList.add(new StringBuffer(Integer.toString(yaw_block << 16 | typeIndex & 0x7fff)).append(" ").append(Integer.toString(y_block << 16 | x_block & 0xffff)).toString());
	         		} else
	         		{
	         			// A later building in a known cell appends its pair to that cell's string,
	         			// so buildings in a cell keep their input order.
	         			String cellWords = (String)buildingList.get(buildingCells.indexOf(Integer.toString(y_cell << 16 | x_cell & 0xffff)));
	         			String extendedWords = new StringBuffer(cellWords).append(" ").append(Integer.toString(yaw_block << 16 | typeIndex & 0x7fff)).append(" ").append(Integer.toString(y_block << 16 | x_block & 0xffff)).toString();
	         			int cellIndex = buildingCells.indexOf(Integer.toString(y_cell << 16 | x_cell & 0xffff));
	         			buildingList.set(cellIndex, extendedWords);
	         		}
	         	} // Cycle for houses
         	} while (line!=null);
         	Build.close();
            Build = null;
            System.out.println("Writing buildings");
		    // Type names are written with a fixed package prefix, and extractInfo strips its 33
		    // characters again.
		    Out.writeInt(buildingTypeList.size());
		    for(int y = 0; y < buildingTypeList.size(); y++)
		    {
		    	Out.writeUTF((new StringBuffer("com.maddox.il2.objects.buildings.")).append(buildingTypeList.get(y)).toString());
		    }
            Out.writeInt(buildingCells.size());
	        for(int y = 0; y < buildingCells.size(); y++)
            {
	        	Out.writeInt(Integer.parseInt((String)buildingCells.get(y)));
	        	String cellWords = (String)buildingList.get(y);
	        	String words[] = cellWords.split("\\s");
	        	// The pair count is half the word count, since every building added exactly two
	        	// words.
	        	Out.writeInt(words.length / 2);
	        	for(int y1 = 0; y1 < words.length; y1 += 2)
	        	{
	        		Out.writeInt(Integer.parseInt(words[y1]));
	        		Out.writeInt(Integer.parseInt(words[y1 + 1]));
	        	}
            }
            
            //Airfield
            System.out.println("Reading airfield points");
            line = "";
         	do {
         		line = ChiefRoad.readLine();
         		if (line!=null)
         		{
         		    roadList.add(line);
         		}
            } while  (line!=null);
         	// The sentinel header closes the last real road section, so the scans below for the
         	// next "_Chief_Road]" line stop inside the list.
         	roadList.add("[Last_Chief_Road]");
            line = Chiefs.readLine(); //Read [Chiefs]
            int runwayCount = 0;
            int taxiCount = 0;
            int parkingCount = 0;
    	    ArrayList runwayChiefs = new ArrayList();
    	    ArrayList taxiChiefs = new ArrayList();
    	    ArrayList parkingChiefs = new ArrayList();
            do {
         	    line = Chiefs.readLine();
         	    if (line!=null)
         	    {
   	         		// Chiefs are sorted into runway, taxi and parking by the unit class in the
   	         		// line, and a line matching none of the three is dropped. The test indexOf > 0
   	         		// works because the lines are indented.
   	         		if (line.indexOf("Armor.1-BT7") > 0)
   	         		{
   	         			runwayCount++;
   	         			runwayChiefs.add(line);
   	         		}
   	         		if (line.indexOf("Vehicles.GAZ67") > 0)
   	         		{
   	         			taxiCount++;
   	             		taxiChiefs.add(line);
   	         		}
   	         		if (line.indexOf("Vehicles.WillisMB_US") > 0)
   	         		{
   	         			parkingCount++;
   	         			parkingChiefs.add(line);
   	         		}
         	    }
            } while  (line!=null);
         	ChiefRoad.close();
            Chiefs.close();
            ChiefRoad = null;
            Chiefs = null;
            // Nothing is written after the buildings unless there is at least one runway chief.
            // The taxi and parking sections sit inside this block too, and extractInfo detects
            // their absence with available().
            if (runwayCount > 0)
            {
            Out.writeInt(runwayCount);
    	    System.out.println("Writing runway points");
            for(int y = 0; y < runwayCount; y++)
            {
            	line = (String)runwayChiefs.get(y);
        		// tokens[2] is the chief name, for example "0_Chief", whose road is the section
        		// "[0_Chief_Road]". Its points are the lines between that header and the next one.
        		String tokens[] = line.split("\\s");
            	int p = roadList.indexOf("["+tokens[2]+"_Road]");
                int w = p + 1;
                ArrayList roadPoints = new ArrayList();
                // Collect road points up to the next road section
                do
                {
                    roadPoints.add(roadList.get(w));
                    w++;
                } while(((String)roadList.get(w)).indexOf("_Chief_Road]") <= 0);
                // roadPoints is used only for its size, which equals w - p - 1, the number of
                // points the loop below writes.
                Out.writeInt(roadPoints.size());
                int h;
                for(h = p + 1; h < w;)
                {
                	line = (String)roadList.get(h);
            		// Point lines split as "", "", x, y and so on, so x and y are tokens 2 and 3,
            		// and the remaining fields are not stored.
            		String roadread[] = line.split("\\s");
                	float pointX = Float.parseFloat(roadread[2]);
                	Out.writeFloat(pointX);
                	float pointY = Float.parseFloat(roadread[3]);
                	Out.writeFloat(pointY);
                    h++;
                }
            }
            // Taxi and parking use the runway layout: a chief count, then for each chief a point
            // count and x, y float pairs. Their counts are written even when zero.
            Out.writeInt(taxiCount);
    	    System.out.println("Writing taxi points");
            for(int y = 0; y < taxiCount; y++)
            {
            	line = (String)taxiChiefs.get(y);
        		String tokens[] = line.split("\\s");
            	int p = roadList.indexOf("["+tokens[2]+"_Road]");
                int w = p + 1;
                ArrayList roadPoints = new ArrayList();
                do
                {
                    roadPoints.add(roadList.get(w));
                    w++;
                } while(((String)roadList.get(w)).indexOf("_Chief_Road]") <= 0);
                Out.writeInt(roadPoints.size());
                int h;
                for(h = p + 1; h < w;)
                {
                	line = (String)roadList.get(h);
            		String roadread[] = line.split("\\s");
                	float pointX = Float.parseFloat(roadread[2]);
                	Out.writeFloat(pointX);
                	float pointY = Float.parseFloat(roadread[3]);
                	Out.writeFloat(pointY);
                    h++;
                }
            }
            Out.writeInt(parkingCount);
    	    System.out.println("Writing parking points");
            for(int y = 0; y < parkingCount; y++)
            {
            	line = (String)parkingChiefs.get(y);
        		String tokens[] = line.split("\\s");
            	int p = roadList.indexOf("["+tokens[2]+"_Road]");
                int w = p + 1;
                ArrayList roadPoints = new ArrayList();
                do
                {
                    roadPoints.add(roadList.get(w));
                    w++;
                } while(((String)roadList.get(w)).indexOf("_Chief_Road]") <= 0);
                Out.writeInt(roadPoints.size());
                int h;
                for(h = p + 1; h < w;)
                {
                	line = (String)roadList.get(h);
            		String roadread[] = line.split("\\s");
                	float pointX = Float.parseFloat(roadread[2]);
                	Out.writeFloat(pointX);
                	float pointY = Float.parseFloat(roadread[3]);
                	Out.writeFloat(pointY);
                    h++;
                }
            }
            }
            // Streams are closed only on success; on an exception the handler below exits at once.
            Out.close();
            Out = null;
        }
        catch(Exception e)
        {
            System.out.println("Error");
            System.exit(-1);
        }
    }
    
    /**
     * Reads a .static file in the order replaceAll writes it. Bridges go to outWing.txt as wing
     * waypoints, takeoff points to outNStationary.txt, buildings to outBuildings.txt, and airfield
     * roads to outChiefs.txt and outChiefsRoad.txt. All five outputs are created up front, so each
     * exists even when its section is empty.
     */
    public void extractInfo(String filename)
    {
        System.out.println("Reading *.static file");
        try
        {
    		ArrayList typeList = new ArrayList();
    		ArrayList bridgeList = new ArrayList();
    		float mapsize = 0.0F;
    		boolean hasc = false;
    		boolean hasg = false;
    		boolean hasd = false;
            String lineSeparator = System.getProperty("line.separator");
            
            DataInputStream Import = new DataInputStream(new FileInputStream(filename));
            BufferedWriter OutBuildings = new BufferedWriter(new FileWriter("outBuildings.txt"));
            BufferedWriter OutChiefs = new BufferedWriter(new FileWriter("outChiefs.txt"));
            BufferedWriter OutChiefsRoad = new BufferedWriter(new FileWriter("outChiefsRoad.txt"));
            BufferedWriter OutNStationary = new BufferedWriter(new FileWriter("outNStationary.txt"));
            BufferedWriter OutWing = new BufferedWriter(new FileWriter("outWing.txt"));

	        int version = Import.readInt();
	        switch (version) 
	        {
	        case -65535:
	        	break;
	        default:
	        	throw new IOException("Not supported version");
	        }
            int bridges = Import.readInt();
            
            System.out.println("Reading bridges");
            for(int y = 0; y < bridges; y++)
            {
                int x1 = Import.readInt(); //Begin
                int y1 = Import.readInt(); //Begin
                int x2 = Import.readInt(); //End
                int y2 = Import.readInt(); //End
                int bridgecode = Import.readInt();
                float offset = Import.readFloat();
                // Each code present sets a flag, so only the wings actually used are declared in
                // outWing.txt.
                if (bridgecode == 32) hasc = true; //Bridge - A_20C
                if (bridgecode == 64) hasg = true; //Bridge - A_20G
                if (bridgecode == 128) hasd = true; //Bridge - B_17D
                
     		   // The direction is worked out from the cell deltas exactly as in transformBridges,
     		   // so the step matches the one the offset was divided by.
     		   int deltaX = x2 - x1;
   		       int deltaY = y2 - y1;
   		       int stepY = 0;
   		       int stepX = 0;
   		       if(deltaY == 0)
   		       {
   		           stepY = 0;
   		           stepX = deltaX <= 0 ? -1 : 1;
   		       } else
   		       if(deltaX == 0)
   		       {
   		           stepX = 0;
   		           stepY = deltaY <= 0 ? -1 : 1;
   		       } else
   		       {
   		           if(Math.abs(deltaX) != Math.abs(deltaY))
   		               System.out.println("LongBridge: wrong direction");
   		           stepX = deltaX <= 0 ? -1 : 1;
   		           stepY = deltaY <= 0 ? -1 : 1;
   		       }
   		       // Inverse of the cell and offset from transformBridges. Along the axis with no
   		       // step, the coordinate comes back as the cell centre. Example: cell 5, step 1 and
   		       // offset -0.25 give 5.25 cells, which is 1050 units.
   		       float startX = (x1 + 0.5F) + stepX * offset;
   		       float startY = (y1 + 0.5F) + stepY * offset;
   		       float endX = (x2 + 0.5F) + stepX * offset;
   		       float endY = (y2 + 0.5F) + stepY * offset;
   		       float sx1 = startX * 200F;
   		       // Undoes the one-cell y shift and the map flip. Example with stepY 0: a flipped y
   		       // of 1050 was stored as cell 4, and here (-1 - 4.5) * 200 is -1100. Its absolute
   		       // value, 1100, is the centre of the 1000 to 1200 band, so the output y is mapsize -
   		       // 1100.
   		       float sy1 = (-1F - startY) * 200F;
   		       float sx2 = endX * 200F;
   		       float sy2 = (-1F - endY) * 200F;
     		   // The second line of MapSize.txt gives the map size that reverses the y flip. It is
     		   // read again for every bridge.
     		   BufferedReader mapsizeread = new BufferedReader(new FileReader("MapSize.txt"));
     		   String mapsizestr = mapsizeread.readLine();
     		   mapsizestr = mapsizeread.readLine();
     		   mapsize = Float.parseFloat(mapsizestr);
     		   mapsizeread.close();
               // Entries are "code x1 y1 x2 y2" in map units, with the code first so the Way
               // sections below can select entries by prefix.
               bridgeList.add(new StringBuffer(Integer.toString(bridgecode)).append(" ").append(Float.toString(Math.abs(sx1))).append(" ").append(Float.toString(mapsize - Math.abs(sy1))).append(" ").append(Float.toString(Math.abs(sx2))).append(" ").append(Float.toString(mapsize - Math.abs(sy2))).toString());
                
            }
            // Wings are declared and described in the fixed order r0100, r0101 and r0102 for codes
            // 32, 64 and 128. Class is the third line after each header, which is the layout
            // transformBridges parses.
            if (bridges > 0) {
                OutWing.write((new StringBuffer("[Wing]")).append(lineSeparator).toString());
                if (hasc) OutWing.write((new StringBuffer("  r0100")).append(lineSeparator).toString());
                if (hasg) OutWing.write((new StringBuffer("  r0101")).append(lineSeparator).toString());
                if (hasd) OutWing.write((new StringBuffer("  r0102")).append(lineSeparator).toString());
                if (hasc) OutWing.write((new StringBuffer("[r0100]")).append(lineSeparator).toString());
                if (hasc) OutWing.write((new StringBuffer("  Planes 1")).append(lineSeparator).toString());
	            if (hasc) OutWing.write((new StringBuffer("  Skill 1")).append(lineSeparator).toString());
	            if (hasc) OutWing.write((new StringBuffer("  Class air.A_20C")).append(lineSeparator).toString());
	            if (hasc) OutWing.write((new StringBuffer("  Fuel 100")).append(lineSeparator).toString());
	            if (hasc) OutWing.write((new StringBuffer("  weapons default")).append(lineSeparator).toString());
	            if (hasg) OutWing.write((new StringBuffer("[r0101]")).append(lineSeparator).toString());
                if (hasg) OutWing.write((new StringBuffer("  Planes 1")).append(lineSeparator).toString());
	            if (hasg) OutWing.write((new StringBuffer("  Skill 1")).append(lineSeparator).toString());
	            if (hasg) OutWing.write((new StringBuffer("  Class air.A_20G")).append(lineSeparator).toString());
	            if (hasg) OutWing.write((new StringBuffer("  Fuel 100")).append(lineSeparator).toString());
	            if (hasg) OutWing.write((new StringBuffer("  weapons default")).append(lineSeparator).toString());
	            if (hasd) OutWing.write((new StringBuffer("[r0102]")).append(lineSeparator).toString());
                if (hasd) OutWing.write((new StringBuffer("  Planes 1")).append(lineSeparator).toString());
	            if (hasd) OutWing.write((new StringBuffer("  Skill 1")).append(lineSeparator).toString());
	            if (hasd) OutWing.write((new StringBuffer("  Class air.B_17D")).append(lineSeparator).toString());
	            if (hasd) OutWing.write((new StringBuffer("  Fuel 100")).append(lineSeparator).toString());
	            if (hasd) OutWing.write((new StringBuffer("  weapons default")).append(lineSeparator).toString());
            }
		    if (bridges > 0) 
		    {
           // One pass per code. codePrefix starts as "32" and is changed only on the second and
           // third passes. None of "32", "64" or "128" is a prefix of another, so each entry is
           // written under exactly one header.
           for(int o = 0; o < 3; o++){
           String codePrefix = "32";
	    	boolean datarecord = false;
	    	if (o == 0 && hasc) 
	    	{
	    		datarecord = true;
		    OutWing.write((new StringBuffer("[r0100_Way]")).append(lineSeparator).toString());
	    	}
	    	if (o == 1 && hasg) 
	    	{
	    		datarecord = true;
	    		codePrefix = "64";
		    OutWing.write((new StringBuffer("[r0101_Way]")).append(lineSeparator).toString());
	    	}
	    	if (o == 2 && hasd) 
	    	{
	    		datarecord = true;
	    		codePrefix = "128";
		    OutWing.write((new StringBuffer("[r0102_Way]")).append(lineSeparator).toString());
	    	}
	    	if (datarecord)
	    	{
		    for(int k = 0; k < bridges; k++)
		    {	        
		    	String listread = (String)bridgeList.get(k);
		    	if (listread.startsWith(codePrefix))
		    	{
       		 	String tokens[] = listread.split("\\s");
	            // Each bridge becomes two waypoint lines, start then end, so x and y land in
	            // tokens 3 and 4 when transformBridges reads them back.
	            OutWing.write((new StringBuffer("  NORMFLY ")).append(tokens[1]).append(" ").append(tokens[2]).append(" 500.00 300.00 &0").append(lineSeparator).toString());
	            OutWing.write((new StringBuffer("  NORMFLY ")).append(tokens[3]).append(" ").append(tokens[4]).append(" 500.00 300.00 &0").append(lineSeparator).toString());
		    	}
		    }
	    	}
           }
		    }
            
            OutNStationary.write((new StringBuffer("[NStationary]")).append(lineSeparator).toString());
            System.out.println("Reading takeoff points");
		    // Class names are read and discarded. When classCount is zero, replaceAll wrote no
		    // point count, so none is read.
		    int classCount = Import.readInt();
		    if (classCount > 0)
		    {
			    for(int t = 0; t < classCount; t++)
			    {
			    Import.readUTF();
			    }
			    int pointCount = Import.readInt();
			    while(pointCount-- > 0)
			    {
			    Import.readInt(); //Skip 0
			    float sx0 = Import.readFloat();
			    float sy0 = Import.readFloat();
			    float oz0 = Import.readFloat();
            	// Names continue from nstationary. x, y and z end up as tokens 5, 6 and 7, where
            	// replaceAll looks for them.
            	OutNStationary.write((new StringBuffer("  ")).append(Integer.toString(nstationary)).append("_Static")
            			.append(" vehicles.planes.Plane$BI_1 1 ").toString());
            	OutNStationary.write(new StringBuffer(Float.toString(sx0)).append(" ").append(Float.toString(sy0)).append(" ").append(Float.toString(oz0)).append(" ").append("0.0").append(" ").append("null").append(lineSeparator).toString());
                nstationary++;
	        	}
			}
            
            OutBuildings.write((new StringBuffer("[Buildings]")).append(lineSeparator).toString());
            System.out.println("Reading buildings");
		    int typeCount = Import.readInt();
		    if (typeCount > 0) 
		    {
		    for(int t = 0; t < typeCount; t++)
		    {
		    	    typeList.add(Import.readUTF());
		    }
		    }
		    int cellCount = Import.readInt();
		    while(cellCount-- > 0) // Reading houses
		    {
		    int cellKey = Import.readInt();
            // The key is split back into x_cell from the low 16 bits and y_cell from the high 16
            // bits.
            int x_cell = cellKey & 0xffff;
            int y_cell = cellKey >> 16 & 0xffff;
            int buildingCount = Import.readInt(); //Declares array code size
            Block block = new Block();
            block.code = new int[buildingCount * 2];
            for(int i = 0; i < buildingCount; i++) // Cycling houses
            {
                int yaw = Import.readInt();
                int pos = Import.readInt();
                // typeIndex takes the low 16 bits, and the cast to short keeps the sign of
                // yaw_block, so negative angles come back negative.
                int typeIndex = yaw & 0xffff;
                short yaw_block = (short)(yaw >> 16);
                int x_block = pos & 0xffff;
                int y_block = pos >> 16 & 0xffff;
                block.code[i * 2 + 0] = yaw;
                block.code[i * 2 + 1] = pos;
                // A US-locale format with exactly two decimals and no grouping always writes "."
                // and no separators, which Double.parseDouble in replaceAll can read.
                NumberFormat numberformat = NumberFormat.getNumberInstance(Locale.US);
                numberformat.setGroupingUsed(false);
                numberformat.setMaximumFractionDigits(2);
                numberformat.setMinimumFractionDigits(2);
                // Reverses the scaling in replaceAll. Example: x_cell 5 and x_block 8000 give 1000
                // + 8000 * 200 / 32000 = 1050, and yaw_block -8000 gives -(-8000 * 360 / 32000) =
                // 90 degrees.
                double h_x = x_cell * 200D + (x_block * 200) / 32000D;
                double h_y = y_cell * 200D + (y_block * 200) / 32000D;
                float h_or = -(yaw_block * 360F / 32000F);
                // substring(33) removes the package prefix that replaceAll adds to type names. The
                // "_bld " and " 1 " framing is exactly what replaceAll searches for.
                OutBuildings.write((new StringBuffer("  ")).append(Integer.toString(buildings)).append("_bld ").append(((String)typeList.get(typeIndex)).substring(33)).append(" 1 ").append(numberformat.format(h_x)).toString());
	            OutBuildings.write((new StringBuffer(" ")).append(numberformat.format(h_y)).append(" ").append(numberformat.format(h_or)).append(lineSeparator).toString());
	            buildings++;
            } // Cycle for houses
		    }
		    // replaceAll writes airfield data only when runway chiefs exist, so any bytes left
		    // here mean the three chief sections follow. Otherwise outChiefs.txt and
		    // outChiefsRoad.txt stay empty.
		    if (Import.available() > 0) 
		    {
		    //Reading Chiefs
            System.out.println("Reading runway points");
		    int chiefcount = Import.readInt();
            OutChiefs.write((new StringBuffer("[Chiefs]")).append(lineSeparator).toString());
		    for(int cht = 0; cht < chiefcount; cht++)
		    {
            	// Runway chiefs are named from cht, which lines up with chiefs because chiefs is
            	// still 0 on a fresh instance. The road loop below advances chiefs once per
            	// section.
            	OutChiefs.write((new StringBuffer("  ")).append(Integer.toString(cht)).append("_Chief Armor.1-BT7 1").toString());
            	OutChiefs.write(lineSeparator);
		    }
		    for(int cht = 0; cht < chiefcount; cht++) //Writing road
		    {
		    	String suffix = "";
		    	int pointCount = Import.readInt();
		    	OutChiefsRoad.write((new StringBuffer("[")).append(Integer.toString(chiefs)).append("_Chief_Road]").toString());
		    	OutChiefsRoad.write(lineSeparator);
		    	chiefs++;
		    	for(int i1 = 0; i1 < pointCount; i1++)
		    	{
		    	float sx0 = Import.readFloat();
				float sy0 = Import.readFloat();
		        // Every point except the last gets the fixed suffix; the last point of a road has
		        // none.
		        if(i1 < pointCount - 1)
		        {
		            suffix = " 0 2 2.3611111640930176";
		        } else
		        {
		            suffix = "";
		        }
		        OutChiefsRoad.write((new StringBuffer("  ")).append(Float.toString(sx0)).append(" ").append(Float.toString(sy0)).append(" 120.00").append(suffix).toString());
		        OutChiefsRoad.write(lineSeparator);
		    	}
		    }
            System.out.println("Reading taxi points");
			chiefcount = Import.readInt();
		    for(int cht = 0; cht < chiefcount; cht++)
		    {
            	// Names continue from chiefs so they match the road sections. Example: after two
            	// runway chiefs, chiefs is 2, so three taxi chiefs become 2_Chief to 4_Chief, and
            	// their roads become [2_Chief_Road] to [4_Chief_Road].
            	OutChiefs.write((new StringBuffer("  ")).append(Integer.toString(cht + chiefs)).append("_Chief Vehicles.GAZ67 1").toString());
            	OutChiefs.write(lineSeparator);
		    }
		    for(int cht = 0; cht < chiefcount; cht++) //Writing road
		    {
		    	String suffix = "";
		    	int pointCount = Import.readInt();
		    	OutChiefsRoad.write((new StringBuffer("[")).append(Integer.toString(chiefs)).append("_Chief_Road]").toString());
		    	OutChiefsRoad.write(lineSeparator);
		    	chiefs++;
		    	for(int i1 = 0; i1 < pointCount; i1++)
		    	{
		    	float sx0 = Import.readFloat();
				float sy0 = Import.readFloat();
		        if(i1 < pointCount - 1)
		        {
		            suffix = " 0 2 2.3611111640930176";
		        } else
		        {
		            suffix = "";
		        }
		        OutChiefsRoad.write((new StringBuffer("  ")).append(Float.toString(sx0)).append(" ").append(Float.toString(sy0)).append(" 120.00").append(suffix).toString());
		        OutChiefsRoad.write(lineSeparator);
		    	}
		    }
            System.out.println("Reading parking points");
			chiefcount = Import.readInt();
		    for(int cht = 0; cht < chiefcount; cht++)
		    {
            	// Parking names follow the taxi ones, since chiefs advanced once per taxi road.
            	OutChiefs.write((new StringBuffer("  ")).append(Integer.toString(cht + chiefs)).append("_Chief Vehicles.WillisMB_US 1").toString());
            	OutChiefs.write(lineSeparator);
		    }
		    for(int cht = 0; cht < chiefcount; cht++) //Writing road
		    {
		    	String suffix = "";
		    	int pointCount = Import.readInt();
		    	OutChiefsRoad.write((new StringBuffer("[")).append(Integer.toString(chiefs)).append("_Chief_Road]").toString());
		    	OutChiefsRoad.write(lineSeparator);
		    	chiefs++;
		    	for(int i1 = 0; i1 < pointCount; i1++)
		    	{
		    	float sx0 = Import.readFloat();
				float sy0 = Import.readFloat();
		        if(i1 < pointCount - 1)
		        {
		            suffix = " 0 2 2.3611111640930176";
		        } else
		        {
		            suffix = "";
		        }
		        OutChiefsRoad.write((new StringBuffer("  ")).append(Float.toString(sx0)).append(" ").append(Float.toString(sy0)).append(" 120.00").append(suffix).toString());
		        OutChiefsRoad.write(lineSeparator);
		    	}
		    }
		    } 	
		   // Outputs are flushed and closed only when every section was read without an exception.
		   OutWing.close();
		   OutWing = null;
		   OutNStationary.close();
		   OutNStationary = null;
		   OutChiefsRoad.close();
		   OutChiefsRoad = null;
		   OutChiefs.close();
		   OutChiefs = null;
		   OutBuildings.close();
		   OutBuildings = null;
		   Import.close();
		   Import = null;
        }
        catch(Exception e)
        {
            System.out.println("Error");
            System.exit(-1);
        }
    }

    /**
     * Holds the raw words of one cell's buildings, two ints per building: the yaw-and-type word at
     * each even index and the position word after it. extractInfo fills a new one for every cell
     * it reads.
     */
    public static class Block
    {

        boolean bExistPlate;
        int code[];

        public Block()
        {
            bExistPlate = false;
        }
    }

}
