<?php
// Stand-in for the scaffold application's generator: the real generate.php can't be had here.
// Reads the application JSON named by its argument and writes <PHP.Path>/+<name>/<name>.module.ts,
// an Angular module made for the JSON's zone, tenant and lifecycle; exits 1 when it can't.

$text = isset($argv[1]) ? @file_get_contents($argv[1]) : false;
if ($text === false) {
    fwrite(STDERR, "Cannot read the application JSON " . ($argv[1] ?? '(none given)') . "\n");
    exit(1);
}
$app = json_decode($text, true);
$appName = $app['ApplicationName'] ?? null;
$php = $app['PHP'] ?? [];
if (!is_string($appName) || $appName === '') {
    fwrite(STDERR, "No ApplicationName in $argv[1]\n");
    exit(1);
}
if (empty($php['Path'])) {
    fwrite(STDERR, "No PHP.Path in $argv[1]\n");
    exit(1);
}
$name = strtolower($appName);
$dir = $php['Path'] . '/+' . $name;
if (!is_dir($dir) && !mkdir($dir, 0777, true)) {
    fwrite(STDERR, "Cannot make $dir\n");
    exit(1);
}
$providers = [];
foreach (['Zone', 'Tenant', 'Lifecycle'] as $key) {
    $providers[] = sprintf("        { provide: '%s', useValue: %s },", $key, json_encode($php[$key] ?? null));
}
$module = "import { NgModule } from '@angular/core';\n"
    . "import { CommonModule } from '@angular/common';\n\n"
    . "@NgModule({\n"
    . "    imports: [CommonModule],\n"
    . "    providers: [\n" . implode("\n", $providers) . "\n    ]\n"
    . "})\n"
    . "export class {$appName}Module {\n}\n";
$file = "$dir/$name.module.ts";
if (file_put_contents($file, $module) === false) {
    fwrite(STDERR, "Cannot write $file\n");
    exit(1);
}
echo "$file\n";
