#!/usr/bin/env python3
"""Build step: puts the unpacked AARs' classes on the class path and makes R and the resource file with Debian's aapt.

Maven copies the AARs to target/aar/. aapt (v1) rejects three things in their values files, fixed
here in a copy: <id name="x"/>, the same attr twice in one declare-styleable, and a format on an android: attr there.
"""
import os, re, shutil, subprocess, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, 'target')
aars, res = os.path.join(target, 'aar'), os.path.join(target, 'aar-res')
shutil.rmtree(res, ignore_errors=True)
args, packages = [], []
for name in sorted(n[:-4] for n in os.listdir(aars) if n.endswith('.aar')):
    aar = os.path.join(aars, name)
    zipfile.ZipFile(aar + '.aar').extractall(aar)
    jar = os.path.join(aar, 'classes.jar')
    if os.path.exists(jar):
        zipfile.ZipFile(jar).extractall(os.path.join(target, 'classes'))
    if not os.path.isdir(os.path.join(aar, 'res')) or not os.listdir(os.path.join(aar, 'res')):
        continue
    copy = os.path.join(res, name)
    shutil.copytree(os.path.join(aar, 'res'), copy)
    for folder in os.listdir(copy):
        if not folder.startswith('values'):
            continue
        for xml in os.listdir(os.path.join(copy, folder)):
            path = os.path.join(copy, folder, xml)
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)

            def styleable(match):
                seen = set()

                def attr(one):
                    name = re.search(r'name="([^"]+)"', one.group(0)).group(1)
                    if name in seen:
                        return ''
                    seen.add(name)
                    if name.startswith('android:'):
                        return re.sub(r'\s+format="[^"]*"', '', one.group(0), count=1)
                    return one.group(0)
                return re.sub(r'<attr\b[^>]*?(/>|>.*?</attr>)', attr, match.group(0), flags=re.S)
            text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
            open(path, 'w', encoding='utf-8').write(text)
    args += ['-S', copy]
    packages.append(re.search(r'package="([^"]+)"', open(os.path.join(aar, 'AndroidManifest.xml')).read()).group(1))

manifest = os.path.join(root, 'src', 'main', 'AndroidManifest.xml')
apk = os.path.join(target, 'app.ap_')
generated = os.path.join(target, 'generated-sources', 'r')
os.makedirs(generated, exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
                '-S', os.path.join(root, 'src', 'main', 'res')] + args +
               ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', generated, '-F', apk,
                '--extra-packages', ':'.join(packages)], check=True)
config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as out:
    out.write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n'
              'android_custom_package=com.galvabex.hotsocks\n')
