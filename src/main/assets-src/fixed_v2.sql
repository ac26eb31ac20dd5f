-- Catalog database of MyHomeFIT (assets/databases/fixed_v2.db), read by Database/Fixed/*.
-- Rebuild the .db with: bash tools/fixed-db.sh
-- Every numeric column is read as text and parsed with Float.parseFloat, so none may be NULL:
-- the defaults below hold the usual value and each row names only what differs.

PRAGMA user_version = 31;   -- Database_FixedHelper.DATABASE_VERSION

CREATE TABLE meta (
    meta_uid INTEGER PRIMARY KEY,
    meta_last_modify_utc INTEGER NOT NULL,
    meta_data TEXT NOT NULL DEFAULT '',
    meta_app_version TEXT NOT NULL           -- MyHomeFIT.APP_VERSION of this catalog
);
INSERT INTO meta VALUES (1, 1765929600000, '', '220');

-- Trainer models. hometrainer_protocol_typ = HometrainerType protocol string,
-- hometrainer_device_typ = DeviceTyp string, hometrainer_pic = drawable name.
CREATE TABLE hometrainer (
    hometrainer_id INTEGER PRIMARY KEY,
    hometrainer_sort INTEGER NOT NULL DEFAULT 0,
    hometrainer_bezeichnung TEXT NOT NULL,
    hometrainer_hersteller TEXT NOT NULL,
    hometrainer_website TEXT NOT NULL DEFAULT '',
    hometrainer_hinweis INTEGER NOT NULL DEFAULT 0,       -- number of a hint text (raw hint_N), 0 = none
    hometrainer_pic TEXT NOT NULL,
    hometrainer_pic_inet TEXT NOT NULL DEFAULT '',
    hometrainer_device_typ TEXT NOT NULL,
    hometrainer_protocol_typ TEXT NOT NULL,
    hometrainer_beta INTEGER NOT NULL DEFAULT 0,
    hometrainer_release_remove INTEGER NOT NULL DEFAULT 0,
    hometrainer_universal INTEGER NOT NULL DEFAULT 1,
    hometrainer_search_bonded INTEGER NOT NULL DEFAULT 0,
    hometrainer_ftms_use_controler INTEGER NOT NULL DEFAULT 0,
    hometrainer_support_watt_target INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_start INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_stop INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_pause INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_start_device INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_stop_device INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_pause_device INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_no_stop_limit INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_error_restart INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_auto_restart INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_level_elektrisch INTEGER NOT NULL DEFAULT 1,
    hometrainer_has_level_manuel INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_level_only_show INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_level_device INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_level_gear TEXT NOT NULL DEFAULT '',      -- JSON {"gears":[[..],..]} or ''
    hometrainer_min_level REAL NOT NULL DEFAULT 1,
    hometrainer_max_level REAL NOT NULL DEFAULT 24,
    hometrainer_step_level REAL NOT NULL DEFAULT 1,
    hometrainer_divider_level REAL NOT NULL DEFAULT 1,
    hometrainer_use_database_level INTEGER NOT NULL DEFAULT 1,
    hometrainer_min_incline REAL NOT NULL DEFAULT 0,
    hometrainer_max_incline REAL NOT NULL DEFAULT 0,
    hometrainer_step_incline REAL NOT NULL DEFAULT 1,
    hometrainer_step_incline_override REAL NOT NULL DEFAULT 0,
    hometrainer_use_database_incline INTEGER NOT NULL DEFAULT 1,
    hometrainer_min_watt REAL NOT NULL DEFAULT 0,
    hometrainer_max_watt REAL NOT NULL DEFAULT 0,
    hometrainer_step_watt REAL NOT NULL DEFAULT 5,
    hometrainer_use_database_watt INTEGER NOT NULL DEFAULT 1,
    hometrainer_level_to_watt_convert INTEGER NOT NULL DEFAULT 0,
    hometrainer_level_to_sim_convert INTEGER NOT NULL DEFAULT 0,
    hometrainer_level_to_sim_with_max_percent REAL NOT NULL DEFAULT 10,
    hometrainer_has_watt INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_rpm INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_spm INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_stroke INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_speed INTEGER NOT NULL DEFAULT 1,
    hometrainer_has_distance INTEGER NOT NULL DEFAULT 1,
    hometrainer_has_calorie INTEGER NOT NULL DEFAULT 1,
    hometrainer_has_hrc INTEGER NOT NULL DEFAULT 1,
    hometrainer_has_steps INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_avg_time500 INTEGER NOT NULL DEFAULT 0,
    hometrainer_has_watt_divider REAL NOT NULL DEFAULT 1,
    hometrainer_has_rpm_divider REAL NOT NULL DEFAULT 1,
    hometrainer_has_spm_divider REAL NOT NULL DEFAULT 1,
    hometrainer_has_stroke_divider REAL NOT NULL DEFAULT 1,
    hometrainer_has_speed_divider REAL NOT NULL DEFAULT 1,
    hometrainer_has_distance_divider REAL NOT NULL DEFAULT 1,
    hometrainer_has_calorie_divider REAL NOT NULL DEFAULT 1,
    hometrainer_config_override_distance INTEGER NOT NULL DEFAULT 0,
    hometrainer_config_override_dynamic_distance INTEGER NOT NULL DEFAULT 0,
    hometrainer_config_override_speed_distance_percent INTEGER NOT NULL DEFAULT 100,
    hometrainer_config_must_override_speed_calc_with_watt INTEGER NOT NULL DEFAULT 0,
    hometrainer_config_override_diameter INTEGER NOT NULL DEFAULT 0,
    hometrainer_config_lap_distance INTEGER NOT NULL DEFAULT 400
);

-- The four simulators (no device needed).
INSERT INTO hometrainer (hometrainer_id, hometrainer_sort, hometrainer_bezeichnung, hometrainer_hersteller, hometrainer_pic,
    hometrainer_device_typ, hometrainer_protocol_typ, hometrainer_support_watt_target,
    hometrainer_has_start, hometrainer_has_stop, hometrainer_has_pause, hometrainer_max_watt, hometrainer_min_watt,
    hometrainer_has_watt, hometrainer_has_rpm, hometrainer_max_incline) VALUES
 (96, 10, 'Bike Simulator', 'MyHomeFIT', 'pic_bike_normal', 'Bike', 'Bike_Simulator',
    1, 1, 1, 1, 400, 25, 1, 1, 0),
 (98, 10, 'Speed Bike Simulator', 'MyHomeFIT', 'pic_bike_speed', 'Speed_Bike', 'SpeedBike_Simulator',
    1, 1, 1, 1, 400, 25, 1, 1, 0),
 (99, 10, 'Treadmill Simulator', 'MyHomeFIT', 'pic_treadmill', 'Treadmill', 'Laufband_Simulator',
    0, 1, 1, 1, 0, 0, 0, 0, 12);
INSERT INTO hometrainer (hometrainer_id, hometrainer_sort, hometrainer_bezeichnung, hometrainer_hersteller, hometrainer_pic,
    hometrainer_device_typ, hometrainer_protocol_typ, hometrainer_support_watt_target,
    hometrainer_has_start, hometrainer_has_stop, hometrainer_has_pause, hometrainer_max_level, hometrainer_max_watt,
    hometrainer_min_watt, hometrainer_has_watt, hometrainer_has_spm, hometrainer_has_stroke, hometrainer_has_avg_time500,
    hometrainer_has_speed) VALUES
 (97, 10, 'Rowing Machine Simulator', 'MyHomeFIT', 'pic_rower', 'Rower', 'RowingMachine_Simulator',
    0, 1, 1, 1, 16, 300, 0, 1, 1, 1, 1, 0);

-- One universal model per protocol family. Bikes and cross trainers: level, watt and cadence.
-- has_start/_stop/_pause: the app starts, pauses and stops through the connector; has_pause as the connector reports it.
INSERT INTO hometrainer (hometrainer_id, hometrainer_bezeichnung, hometrainer_hersteller, hometrainer_pic,
    hometrainer_device_typ, hometrainer_protocol_typ, hometrainer_has_watt, hometrainer_has_rpm, hometrainer_min_watt,
    hometrainer_max_watt, hometrainer_support_watt_target,
    hometrainer_has_start, hometrainer_has_stop, hometrainer_has_pause) VALUES
 (12, 'iConsole bike', 'Universal', 'pic_bike_normal', 'Bike', 'Bike_iConsole_2', 1, 1, 25, 400, 1, 1, 1, 1),
 (16, 'DelighTech bike', 'Universal', 'pic_bike_normal', 'Bike', 'Bike_DelighTech', 1, 1, 25, 400, 0, 1, 1, 1),
 (23, 'Mepanel cross trainer', 'Universal', 'pic_cross_normal', 'Crosstrainer', 'Crosstrainer_Mepanel', 1, 1, 25, 400, 0, 1, 1, 0),
 (25, 'Pafers bike', 'Universal', 'pic_bike_normal', 'Bike', 'Bike_Pafers', 1, 1, 25, 400, 0, 1, 1, 1),
 (28, 'Pafers Smart bike', 'Universal', 'pic_bike_normal', 'Bike', 'Bike_Pafers_Smart', 1, 1, 25, 400, 0, 1, 1, 1),
 (33, 'Skandika bike', 'Universal', 'pic_bike_normal', 'Bike', 'Bike_Skandika', 1, 1, 25, 400, 0, 1, 1, 1),
 (36, 'FTMS bike', 'Universal', 'pic_bike_normal', 'Bike', 'Bike_FTMS', 1, 1, 25, 1000, 1, 1, 1, 1),
 (37, 'FTMS cross trainer', 'Universal', 'pic_cross_normal', 'Crosstrainer', 'Crosstrainer_FTMS', 1, 1, 25, 400, 1, 1, 1, 1),
 (50, 'Kettler bike (Bluetooth)', 'Kettler', 'pic_bike_normal', 'Bike', 'Bike_Kettler_BTLE', 1, 1, 25, 400, 1, 0, 0, 0),
 (60, 'Kettler bike (classic)', 'Kettler', 'pic_bike_normal', 'Bike', 'Bike_Kettler_CLASSIC', 1, 1, 25, 400, 1, 0, 0, 0),
 (80, 'FE-C bike trainer', 'Universal', 'pic_bike_rollen', 'Rollen_Bike', 'Bike_FEC_BTLE', 1, 1, 0, 1500, 1, 1, 1, 1);

-- Treadmills: speed as level (km/h) and incline in percent, no watt.
INSERT INTO hometrainer (hometrainer_id, hometrainer_bezeichnung, hometrainer_hersteller, hometrainer_pic,
    hometrainer_device_typ, hometrainer_protocol_typ, hometrainer_max_level, hometrainer_max_incline,
    hometrainer_has_steps,
    hometrainer_has_start, hometrainer_has_stop, hometrainer_has_pause) VALUES
 (6, 'FitShow treadmill', 'Universal', 'pic_treadmill', 'Treadmill', 'Laufband_FitShow', 16, 12, 1, 1, 1, 0),
 (15, 'Smart treadmill', 'Universal', 'pic_treadmill', 'Treadmill', 'Laufband_SmartTreadmill', 16, 12, 1, 1, 1, 1),
 (38, 'FTMS treadmill', 'Universal', 'pic_treadmill', 'Treadmill', 'Laufband_FTMS', 16, 15, 1, 1, 1, 1),
 (45, 'FitShow treadmill (V2)', 'Universal', 'pic_treadmill', 'Treadmill', 'Laufband_FitShow_V2', 16, 12, 1, 1, 1, 0);

-- Rowing machines: strokes, stroke rate, watt and 500 m time.
INSERT INTO hometrainer (hometrainer_id, hometrainer_bezeichnung, hometrainer_hersteller, hometrainer_pic,
    hometrainer_device_typ, hometrainer_protocol_typ, hometrainer_max_level, hometrainer_has_watt, hometrainer_has_spm,
    hometrainer_has_stroke, hometrainer_has_avg_time500, hometrainer_has_speed, hometrainer_max_watt,
    hometrainer_has_start, hometrainer_has_stop, hometrainer_has_pause) VALUES
 (1, 'eHealth rowing machine', 'Universal', 'pic_rower', 'Rower', 'RowingMachine_eHealth', 16, 1, 1, 1, 1, 0, 300, 1, 1, 1),
 (5, 'Fitness data rowing machine', 'Universal', 'pic_rower', 'Rower', 'RowingMachine_FitnessDaten', 16, 1, 1, 1, 1, 0, 300, 1, 1, 1),
 (31, 'First Degree rowing machine', 'First Degree', 'pic_rower', 'Rower', 'RowingMachine_FirstDegree', 16, 1, 1, 1, 1, 0, 300, 1, 1, 1),
 (39, 'FTMS rowing machine', 'Universal', 'pic_rower', 'Rower', 'RowingMachine_FTMS', 16, 1, 1, 1, 1, 0, 300, 1, 1, 1),
 (70, 'FitShow rowing machine (V2)', 'Universal', 'pic_rower', 'Rower', 'RowingMachine_FitShow_V2', 16, 1, 1, 1, 1, 0, 300, 1, 1, 0);

-- Speed and cadence sensors: the level is set by hand on the device.
INSERT INTO hometrainer (hometrainer_id, hometrainer_bezeichnung, hometrainer_hersteller, hometrainer_pic,
    hometrainer_device_typ, hometrainer_protocol_typ, hometrainer_has_level_elektrisch, hometrainer_has_level_manuel,
    hometrainer_max_level, hometrainer_has_rpm, hometrainer_has_calorie, hometrainer_has_hrc,
    hometrainer_config_override_diameter,
    hometrainer_has_start, hometrainer_has_stop, hometrainer_has_pause) VALUES
 (41, 'Bike with speed/cadence sensor', 'Universal', 'pic_bike_normal', 'Bike', 'Bike_CSC', 0, 1, 8, 1, 0, 0, 700, 1, 1, 1),
 (43, 'Hula hoop with cadence sensor', 'Universal', 'pic_hula_hoop_csc_sensor', 'Hula_Hoop', 'HulaHoop_CSC', 0, 0, 0, 1, 0, 0, 0, 1, 1, 1);

-- Standard programs: level profiles over the chosen time (range type 0 = set by the target time).
-- program_std_typ 20 = ProgramTyp.Std_Program. Data: 6 values per segment
-- (range type, range value, target type, target value, base incline, base level).
CREATE TABLE program_std (
    program_std_id INTEGER PRIMARY KEY,
    program_std_typ INTEGER NOT NULL DEFAULT 20,
    program_std_name TEXT NOT NULL,
    program_std_info TEXT NOT NULL DEFAULT '',
    program_std_has_watt INTEGER NOT NULL DEFAULT 0,
    program_std_has_rpm INTEGER NOT NULL DEFAULT 0,
    program_std_has_speed INTEGER NOT NULL DEFAULT 0,
    program_std_has_incline INTEGER NOT NULL DEFAULT 0,
    program_std_has_level INTEGER NOT NULL DEFAULT 1,
    program_std_has_hrc INTEGER NOT NULL DEFAULT 0,
    program_std_has_spm INTEGER NOT NULL DEFAULT 0,
    program_std_dataarray TEXT NOT NULL
);
INSERT INTO program_std (program_std_id, program_std_name, program_std_info, program_std_has_incline, program_std_has_level,
    program_std_dataarray) VALUES
 (1, 'Hill', 'One long hill up and down.', 0, 1,
    '[0,0,1,0,0,2, 0,0,1,0,0,4, 0,0,1,0,0,6, 0,0,1,0,0,8, 0,0,1,0,0,10, 0,0,1,0,0,10, 0,0,1,0,0,8, 0,0,1,0,0,6, 0,0,1,0,0,4, 0,0,1,0,0,2]'),
 (2, 'Valley', 'Hard at the start and the end, easy in the middle.', 0, 1,
    '[0,0,1,0,0,9, 0,0,1,0,0,7, 0,0,1,0,0,5, 0,0,1,0,0,3, 0,0,1,0,0,2, 0,0,1,0,0,2, 0,0,1,0,0,3, 0,0,1,0,0,5, 0,0,1,0,0,7, 0,0,1,0,0,9]'),
 (3, 'Intervals', 'Easy and hard phases in turn.', 0, 1,
    '[0,0,1,0,0,3, 0,0,1,0,0,8, 0,0,1,0,0,3, 0,0,1,0,0,8, 0,0,1,0,0,3, 0,0,1,0,0,8, 0,0,1,0,0,3, 0,0,1,0,0,8]'),
 (4, 'Incline walk', 'Walk with rising and falling incline.', 1, 0,
    '[0,0,1,0,1,0, 0,0,1,0,3,0, 0,0,1,0,5,0, 0,0,1,0,7,0, 0,0,1,0,5,0, 0,0,1,0,3,0, 0,0,1,0,1,0]');

-- Interval programs. program_ext_typ 30 = ProgramTyp.Ext_Program; same 6-value data as above with
-- range type 1 = time in seconds and target types 1 level, 2 rpm, 4 watt, 5 heart rate, 7 warm-up, 8 cool-down.
CREATE TABLE program_ext (
    program_ext_id INTEGER PRIMARY KEY,
    program_ext_typ INTEGER NOT NULL DEFAULT 30,
    program_ext_name TEXT NOT NULL,
    program_ext_info TEXT NOT NULL DEFAULT '',
    program_ext_has_warmup INTEGER NOT NULL DEFAULT 0,
    program_ext_has_cooldown INTEGER NOT NULL DEFAULT 0,
    program_ext_has_time INTEGER NOT NULL DEFAULT 1,
    program_ext_has_test INTEGER NOT NULL DEFAULT 0,
    program_ext_has_watt INTEGER NOT NULL DEFAULT 0,
    program_ext_has_distance INTEGER NOT NULL DEFAULT 0,
    program_ext_has_rpm INTEGER NOT NULL DEFAULT 0,
    program_ext_has_speed INTEGER NOT NULL DEFAULT 0,
    program_ext_has_incline INTEGER NOT NULL DEFAULT 0,
    program_ext_has_level INTEGER NOT NULL DEFAULT 1,
    program_ext_has_hrc INTEGER NOT NULL DEFAULT 0,
    program_ext_has_spm INTEGER NOT NULL DEFAULT 0,
    program_ext_has_stroke INTEGER NOT NULL DEFAULT 0,
    program_ext_has_only_levelincline INTEGER NOT NULL DEFAULT 0,
    program_ext_dataarray TEXT NOT NULL
);
INSERT INTO program_ext (program_ext_id, program_ext_name, program_ext_info, program_ext_has_warmup, program_ext_has_cooldown,
    program_ext_has_watt, program_ext_has_rpm, program_ext_has_hrc, program_ext_dataarray) VALUES
 (1, 'Level intervals 20 min', '5 min warm-up, 5 x (1 min hard, 1 min easy), 5 min cool-down.', 1, 1, 0, 0, 0,
    '[1,300,7,0,0,3, 1,60,1,0,0,8, 1,60,1,0,0,3, 1,60,1,0,0,8, 1,60,1,0,0,3, 1,60,1,0,0,8, 1,60,1,0,0,3, 1,60,1,0,0,8, 1,60,1,0,0,3, 1,60,1,0,0,8, 1,60,1,0,0,3, 1,300,8,0,0,2]'),
 (2, 'Power intervals', 'Watt targets: 4 x (2 min at 200 W, 2 min at 100 W).', 0, 0, 1, 0, 0,
    '[1,120,4,200,0,1, 1,120,4,100,0,1, 1,120,4,200,0,1, 1,120,4,100,0,1, 1,120,4,200,0,1, 1,120,4,100,0,1, 1,120,4,200,0,1, 1,120,4,100,0,1]'),
 (3, 'Cadence drill', 'Cadence targets from 70 to 100 rpm.', 0, 0, 0, 1, 0,
    '[1,180,2,70,0,5, 1,180,2,80,0,5, 1,180,2,90,0,5, 1,180,2,100,0,5, 1,180,2,70,0,5]'),
 (4, 'Heart rate endurance', 'Heart rate targets: 10 min at 120, 20 min at 135, 5 min at 110 bpm.', 0, 0, 0, 0, 1,
    '[1,600,5,120,0,4, 1,1200,5,135,0,5, 1,300,5,110,0,3]');

-- FTP training plans, their folders and the FTP programs (ZWO XML, power as part of the FTP).
-- The FTP list shows the folders without a plan (program_folder_plan_id -1). program_ftp_typ 40 = ProgramTyp.FTP.
CREATE TABLE program_plan (
    program_plan_id INTEGER PRIMARY KEY,
    program_plan_name TEXT NOT NULL
);
INSERT INTO program_plan VALUES (1, 'Base fitness');

CREATE TABLE program_folder (
    program_folder_id INTEGER PRIMARY KEY,
    program_folder_name TEXT NOT NULL,
    program_folder_plan_id INTEGER NOT NULL DEFAULT -1
);
INSERT INTO program_folder VALUES (1, 'Endurance', -1), (2, 'Intervals', -1), (3, 'Tests', -1);

CREATE TABLE program_ftp (
    program_ftp_id INTEGER PRIMARY KEY,
    program_ftp_folder_id INTEGER NOT NULL DEFAULT -1,
    program_ftp_typ INTEGER NOT NULL DEFAULT 40,
    program_ftp_name TEXT NOT NULL,
    program_ftp_info TEXT NOT NULL DEFAULT '',
    program_ftp_remove_release INTEGER NOT NULL DEFAULT 0,
    program_ftp_tags TEXT NOT NULL DEFAULT '',
    program_ftp_data TEXT NOT NULL
);
INSERT INTO program_ftp (program_ftp_id, program_ftp_folder_id, program_ftp_name, program_ftp_info, program_ftp_tags, program_ftp_data) VALUES
 (1, 1, 'Easy spin', 'Thirty minutes in the endurance zone.', 'Endurance',
'<workout_file>
  <author>MyHomeFIT</author>
  <name>Easy spin</name>
  <description>Thirty minutes in the endurance zone.</description>
  <sportType>bike</sportType>
  <workout>
    <Warmup Duration="300" PowerLow="0.40" PowerHigh="0.65"/>
    <SteadyState Duration="1200" Power="0.65"/>
    <Cooldown Duration="300" PowerLow="0.60" PowerHigh="0.40"/>
  </workout>
</workout_file>'),
 (2, 1, 'Sweet spot', 'Two blocks just below the threshold.', 'Tempo,Threshold',
'<workout_file>
  <author>MyHomeFIT</author>
  <name>Sweet spot</name>
  <description>Two blocks just below the threshold.</description>
  <sportType>bike</sportType>
  <workout>
    <Warmup Duration="600" PowerLow="0.45" PowerHigh="0.75"/>
    <SteadyState Duration="600" Power="0.88"/>
    <SteadyState Duration="300" Power="0.55"/>
    <SteadyState Duration="600" Power="0.88"/>
    <Cooldown Duration="300" PowerLow="0.60" PowerHigh="0.40"/>
  </workout>
</workout_file>'),
 (3, 2, 'VO2 max intervals', 'Five short hard efforts.', 'VO2max',
'<workout_file>
  <author>MyHomeFIT</author>
  <name>VO2 max intervals</name>
  <description>Five short hard efforts.</description>
  <sportType>bike</sportType>
  <workout>
    <Warmup Duration="600" PowerLow="0.45" PowerHigh="0.75"/>
    <IntervalsT Repeat="5" OnDuration="120" OffDuration="120" OnPower="1.10" OffPower="0.50"/>
    <Cooldown Duration="300" PowerLow="0.60" PowerHigh="0.40"/>
  </workout>
</workout_file>'),
 (4, 3, 'Ramp', 'Power rises every minute.', 'Test',
'<workout_file>
  <author>MyHomeFIT</author>
  <name>Ramp</name>
  <description>Power rises every minute.</description>
  <sportType>bike</sportType>
  <workout>
    <Warmup Duration="300" PowerLow="0.40" PowerHigh="0.60"/>
    <Ramp Duration="600" PowerLow="0.60" PowerHigh="1.20"/>
    <Cooldown Duration="300" PowerLow="0.50" PowerHigh="0.30"/>
  </workout>
</workout_file>');
